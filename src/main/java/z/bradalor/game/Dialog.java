/*
 * Shows a modal text box over the game canvas and runs its own loop until a key closes it. The
 * constructor picks a screen layout from displayBehaviour, wraps the message to the text width and
 * turns on scrolling when the wrapped text is taller than the box. show() stores the dialog in
 * GameCanvas.overlay and advances fixed 40 ms ticks that drive held-key and automatic
 * back-and-forth scrolling. Between ticks it requests repaints and reads keys through
 * handleInput(), which sets result and clears open. showBlocking() runs a simpler loop for a
 * message box kept in GameCanvas.messageBox, and the static timing fields are shared by every
 * instance.
 */
package z.bradalor.game;

import javax.microedition.lcdui.Graphics;
import bradalor.sprite.BitmapFont;

public final class Dialog
{
    // How the dialog behaves
    private int result = 0;
    private GameCanvas displayable;
    /**
     * Chooses which keys close the dialog and what result they leave: modes 0, 2, 3 and 4 close
     * with result 1 on a select key, mode 1 also closes with result 2 on the right soft key, and
     * mode 0 closes on the right soft key leaving result 0. Mode 2 also ignores input for the
     * first 1000 ms, and mode 4 draws its text across the whole canvas.
     */
    private int returnBehaviour = 0;

    // How the dialog is drawn
    private int displayBehaviour = 0;

    private BitmapFont font;

    private char[] text = new char[0];
    /**
     * Rows returned by font.wrap; its length is the row count used for every scroll bound, and it
     * stays null when the message is null.
     */
    private short[][] wrapped;
    private int justification;
    private char[] title = new char[0];
    private byte softLeft, softRight;

    // Layout, set once at construction
    private int padX = 0;
    private int padTop = 0;
    private int innerW = 0;
    private int innerH = 0;
    private int topY = 0;
    private int bottomY = 0;
    private int arrowSpan = 0;
    private int arrowSize = 0;
    private boolean autoScrollDown = true;
    private int textX = 0;
    private int textY = 0;
    private int textW = 0;
    private int textH = 0;
    /**
     * Height of all wrapped rows without the spacing after the last one, e.g. 3 rows of height 10
     * with spacing 2 give 3*12-2 = 34.
     */
    private int textTotalH = 0;
    

    // Scrolling and input state
    private int scrollOffset = 0;
    private int visibleRows = 0;
    /**
     * 1 while up is held, 2 while down is held, -1 otherwise; show() reads it on each tick so
     * scrolling continues until a release event clears it.
     */
    private int pendingKey = -1;
    private boolean scrolling = false;
    /**
     * Cleared by any key press while scrolling and set again on release; automatic scrolling runs
     * only while this is true.
     */
    private boolean scrollArmed = true;
    private boolean inputEnabled = true;

    private boolean open;
    private long lastTime = 0;
    /**
     * Advanced by 40 on each tick in show() and never reset, so the scroll and input timers below
     * are measured against it rather than against wall time.
     */
    private static long tickClock = 0;
    private static long lastAutoScroll = 0;
    private static long lastRepeatTick = 0;
    private static final long SCROLL_INTERVAL = 2000;
    private static final long SCROLL_REPEAT = 80;
    private static final int SCROLL_SPEED = 4;
    /**
     * Tick at which a return-mode-2 dialog opened; input is switched back on once tickClock is
     * more than 1000 past it.
     */
    private static long openedTick = 0;

    private Dialog(int returnBehaviour, int displayBehaviour, char[] message,
                   char[] title, BitmapFont font, GameCanvas canvas,
                   byte softLeft, byte softRight, int justification)
    {
if (title != null)
		 System.out.println("title: "+new String(title));
	// returnBehaviour
        this.returnBehaviour = returnBehaviour;
        this.displayBehaviour = displayBehaviour;
        this.text = message;
        this.title = title;
        this.softLeft = softLeft;
        this.softRight = softRight;
        this.font = font;
        this.displayable = canvas;
        this.scrolling = false;
        this.inputEnabled = true;
        this.justification = justification;
	this.scrollArmed = true;

	// displayBehaviour
        if (displayBehaviour == 0) {
            padX = 0;
            padTop = 0;
            innerW = 176 - (padX << 1);
            innerH = 208 - padTop - 3;
        }
        else if (displayBehaviour == 1) {
            padX = 2;
            padTop = 71;
            innerW = 172;
            innerH = 124;
        }
        else if (displayBehaviour == 2) {
            padX = 0;
            padTop = 44;
            innerW = 176;
            innerH = 120;
        }
        else if (displayBehaviour == 3) {
            padX = 7;
            padTop = 13;
            innerW = 162;
            innerH = 182;
        }
        else if (displayBehaviour == 4) {
            padX = 0;
            padTop = 0;
            innerW = 176 - (padX << 1);
            innerH = 208 - (padTop << 1);
        }
        else if (displayBehaviour == 5) {
            padX = 0;
            padTop = 0;
            innerW = 176;
            innerH = 208;
        }

        // Derived layout, e.g. for mode 1: topY = 75, bottomY = 71+124-4 = 191, textX = 6, textY =
        // 75+5+4 = 84, textW = 164 and textH = 124-8-10-8 = 98, which leaves room for the two
        // arrows.
        topY = padTop + 4;
        bottomY = padTop + innerH - 4;
        arrowSize = 5;
        arrowSpan = arrowSize << 1;
        textX = padX + 4;
        textY = topY + arrowSize + 4;
        textW = innerW - 8;
        textH = innerH - 8 - (arrowSize << 1) - 8;

        if (message != null) {
            wrapped = font.wrap(message, textW);
            textTotalH = wrapped.length * (font.getHeight() + font.getLineSpacing()) - font.getLineSpacing();
            pendingKey = -1;
            // Overflowing text switches to row-by-row drawing, and resetting lastAutoScroll makes
            // the automatic scroll wait 2000 ms before it starts.
            if (textTotalH > textH) {
                scrolling = true;
                lastAutoScroll = tickClock;
            }
        }

        // Whole rows that fit the text area, e.g. textH 98 with a row pitch of 12 gives 8.
        visibleRows = textH / (font.getHeight() + font.getLineSpacing());

        // Layout 3 centres text that fits vertically by moving textY down half the unused height,
        // e.g. (98-34)/2 = 32 px.
        if (displayBehaviour == 3) {
            if (scrolling == false)
                textY += (textH - textTotalH) >> 1;
        }

        // Return mode 2 starts with input off, so a key still held when the dialog opens cannot
        // close it at once.
        if (returnBehaviour == 2) {
            openedTick = tickClock;
            inputEnabled = false;
        }
    
    }

    public final void draw(Graphics g)
    {
        g.setClip(0, 0, 176, 208);

        // Draw the background
        switch (displayBehaviour) {
            case 0:
                // With return mode 4 the fill covers the canvas's reported size instead of
                // 176x208, using whatever colour g already holds.
                if(returnBehaviour == 4) {
                    g.setClip(0, 0, displayable.getWidth(), displayable.getHeight());
                    g.fillRect(0, 0, displayable.getWidth(), displayable.getHeight());
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                }
                break;

            case 3:
                GameCanvas.drawWorld(g);
                break;

            case 5:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                break;

            default:
                GameCanvas.drawMenuBackground(g);
                break;
        }
    
        g.setClip(0, 0, 176, 208);

        // Draw the title
        if (title != null) {
            switch (displayBehaviour) {
                default:
                    GameCanvas.bigFont.drawText(g, title, 0, 13, 176, 45, 0x3);
                    break;

                case 2:
                case 5:
                    GameCanvas.bigFont.drawText(g, title, 0, 6, 176, 26, 0x3);
		    break;
            }
        }
    
        // Text is clipped to its box plus 2 px above and below; layout 3 keeps the full-screen
        // clip.
        if (displayBehaviour != 3) {
            g.setClip(0, 0, 176, 208);
            g.setClip(textX, textY - 2, textW, textH + 4);
        }
    
        // Draw the text
        if (text != null) {
            switch (returnBehaviour) {
                case 4:
                    g.setClip(0, 0, displayable.getWidth(), displayable.getHeight());
                    // Drawing starts at the row scrollOffset / pitch and is shifted up by the
                    // remainder, e.g. pitch 12 and scrollOffset 30 start at row 2 drawn 6 px
                    // higher; two extra rows cover the partial rows at each edge.
                    font.drawWrapped(g, text, wrapped, textX, textY + 4 - scrollOffset % (font.getHeight() + font.getLineSpacing()), displayable.getWidth(), 1, scrollOffset / (font.getHeight() + font.getLineSpacing()), visibleRows + 2);
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                    if (scrolling) {
                        // Same row arithmetic as above with one extra row, so the partly hidden
                        // bottom row is still drawn inside the clip.
                        font.drawWrapped(g, text, wrapped, textX, (textY - scrollOffset % (font.getHeight() + font.getLineSpacing())) + 2, textW, 1, scrollOffset / (font.getHeight() + font.getLineSpacing()), visibleRows + 1);
                    }
                    else {
                        font.drawText(g, text, textX, textY + 2, textW, textH, justification);
                    }
                    break;
            }
        }

 
        g.setClip(0, 0, 176, 208);

        // Draw the HUD
        switch (displayBehaviour) {
            case 5:
                GameCanvas.drawSoftKeys(g, softLeft, softRight, true);
                break;
        }

        // drawScroll returns at once when scrolling is off, so only overflowing text gets arrows.
        if (scrolling)
            drawScroll(g, 0xFFFFFF);
    
    
        // Draw the HUD
        GameCanvas.drawSoftKeys(g, softLeft, softRight, false);


    }

    // Runs the dialog until it is closed and returns its result
    public static int show(int returnBehaviour, int displayBehaviour, char[] message,
                           char[] title, BitmapFont font, GameCanvas canvas,
                           byte softLeft, byte softRight, int justification)
    {
        Dialog dialog = GameCanvas.overlay = new Dialog(returnBehaviour, displayBehaviour, message,
                                        title, font, canvas,
                                        softLeft, softRight, justification);
        // Clears input so a key that opened the dialog is not also read as its first key.
        GameCanvas.input.reset();

        // Repaint each time it has slept 40 ms
        GameCanvas.lastTick = System.currentTimeMillis();
        GameCanvas.tickRemainder = 0;
        dialog.open = true;
        while (dialog.open == true)
        {
            GameCanvas.frameDone = false;

            GameCanvas.tickRemainder += GameCanvas.elapsed();
            
            // Each pass of this loop is one 40 ms tick; a long stall runs several ticks back to
            // back before the next repaint.
            while (GameCanvas.tickRemainder > 40 && dialog.open)
            {
                GameCanvas.frameDone = true;

                tickClock += 40;

		// A pending resume shows the blocking message box first, and that tick does no scrolling.
		if (GameCanvas.resumePending && dialog.returnBehaviour != 4) {
                    showBlocking(1, 5, GameCanvas.langStrings[27].toCharArray(), GameCanvas.langStrings[41].toCharArray(), GameCanvas.bigFont, Mid.canvas, (byte) 1, (byte) 0, 3);
		    GameCanvas.resumePending = false;
                } else {
                    if (dialog.scrolling) {
                        // A held direction keeps moving the text 4 px per tick after the 4 px step
                        // already made on the key press.
                        if (dialog.pendingKey == 1)
                            dialog.scrollUp(SCROLL_SPEED);
                        else if (dialog.pendingKey == 2)
                            dialog.scrollDown(SCROLL_SPEED);

                        // Auto scroll back and forth while no key is held
                        if (tickClock - lastAutoScroll > SCROLL_INTERVAL && dialog.scrollArmed && tickClock - lastRepeatTick > SCROLL_REPEAT) {
                            if (dialog.autoScrollDown) {
                                if (dialog.scrollDown(1)) {
                                    dialog.autoScrollDown = false;
			            lastAutoScroll = tickClock;
                                }
                            }
                            else {
                                if (dialog.scrollUp(1)) {
                                    dialog.autoScrollDown = true;
			            lastAutoScroll = tickClock;
                                }
                            }
                            lastRepeatTick = tickClock;
                        }
                    }

                    if (dialog.returnBehaviour == 2 && tickClock - openedTick > 1000) {
                        dialog.inputEnabled = true;
                    }
                }
                GameCanvas.tickRemainder -= 40;
            }
    
    
            // Repaints only when at least one tick ran during this pass.
            if (GameCanvas.frameDone)
            {
                dialog.displayable.repaint();
                dialog.displayable.serviceRepaints();
            }
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException tE)
            {
                tE.printStackTrace();
            }
            // Keys are read after the repaint, so a key that closes the dialog ends the loop
            // before another tick runs.
            dialog.handleInput();
        }
    
    
        
        GameCanvas.input.reset();
        int returnValue = GameCanvas.overlay.result;
        GameCanvas.textScroll = -88;
        GameCanvas.overlay = null;
        System.gc();
        return returnValue;
    }







    /**
     * Always builds a return-mode-1, layout-5 box with soft keys 1 and 0 and justification 3 from
     * message, title, font and canvas, and stores it in GameCanvas.messageBox.
     */
    public static int showBlocking(int returnBehaviour, int displayBehaviour, char[] message,
                                   char[] title, BitmapFont font, GameCanvas canvas,
                                   byte softLeft, byte softRight, int justification)
    {
        GameCanvas.messageBox = new Dialog(1, 5, message, title, font, canvas, (byte) 1, (byte) 0, 3);

        // A player in state 1 has its animation reset and its target set to its current pixel
        // position while the box is open.
        if (GameCanvas.player != null && GameCanvas.player.state == 1){
            GameCanvas.player.resetAnimation();
            GameCanvas.player.targetX = GameCanvas.player.getPixelX();
            GameCanvas.player.targetY = GameCanvas.player.getPixelY();
	}
        GameCanvas.input.reset();
        GameCanvas.resetKeys();
        Dialog box = GameCanvas.messageBox;
	long tick = 0;		
        box.lastTime = System.currentTimeMillis();
        box.open = true;
        while (box.open)
        {
	    boolean update = false;
            // Handle time passing
            long currTime = System.currentTimeMillis();
            long elapsed = currTime - box.lastTime;
            box.lastTime = currTime;
            // Elapsed time is capped at 160 ms per pass and whole 40 ms steps are removed, so
            // several steps still cause one repaint, e.g. 100 ms leaves 20 and repaints once.
            tick += elapsed < 160 ? elapsed : 160;

            while(tick > 40) {
		update = true;
                tick -= 40;
            }

	    if (update) {
            	box.displayable.repaint();
            	box.displayable.serviceRepaints();
	    }
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException tE)
            {
                tE.printStackTrace();
            }
            box.handleInput();
        }


        
        GameCanvas.input.reset();
        GameCanvas.messageBox = null;
	// Music restarts only with sound on, gameState not 5, and either gameState 1 or 3 or
	// minigameState 1.
	if (Mid.soundEnabled && GameCanvas.gameState != 5 && (GameCanvas.gameState == 1 || GameCanvas.gameState == 3 || GameCanvas.minigameState == 1))
             GameCanvas.playMusic(GameCanvas.musicId, true, GameCanvas.musicLoops);
        // Returns 0 whichever key closed the box.
        return 0;
    }



















    private void handleInput()
    {
        // While input is off, this returns before reading any event.
        if (GameCanvas.input == null || inputEnabled == false)
            return;
        // Process every queued key event
        while (GameCanvas.input.hasEvent) {
            // Each event clears the held direction, so only the latest up or down press keeps
            // scrolling.
            pendingKey = -1;
            char keyText = GameCanvas.input.nextKey();

	    switch (GameCanvas.input.eventType) {
		// If a key is newly pressed, respond to the key press immediately.
            	case 0:
                    if (scrolling)
                        scrollArmed = false;
		    switch(keyText) {
			// Both the firekey and softleft (select)
			case '5':
			// '5', char 0 and '\2' act as select; closing needs a non-zero left soft key label.
			case 0:
			case '\2':
			    switch (returnBehaviour) {
				case 0:
				case 2:
				case 3:
				case 4:
                        	    if (softLeft != 0) {
                            	    	result = 1;
                            	    	open = false;
				    }
				    break;

				case 1:
                        	    if (softLeft != 0) {
                            		result = 1;
                            		open = false;
				    }
				    break;
			    }
			    break;

            		// The Right Soft Key (Back)
			case '\1':
			    switch (returnBehaviour) {
				case 0:
				    // Return mode 0 closes without changing result, so show() returns 0; modes 2
				    // to 4 ignore this key.
				    if (softRight != 0) 
				    	open = false;
				    break;

				case 1:
                        	    if (softRight != 0) {
		                   	result = 2;
                        	    	open = false;
				    }
				    break;
			    }
			    break;
			// Joypad Up
			case '2':
			case '\5':
        		    if (scrolling) {
                                pendingKey = 1;
                                // The press scrolls 4 px at once and records the direction for the
                                // per-tick repeat in show().
                                scrollUp(SCROLL_SPEED);
        		    }
        		    break;
        
        			// Joypad Down
			case '8':
			case '\6':
        		    if (scrolling) {
                                pendingKey = 2;
                                scrollDown(SCROLL_SPEED);
			    }
	        	    break;
	        		
            		// Ignore
			default:
			    break;
		    }
                break;

	    case 1:
	        // Event type 1 re-arms automatic scrolling and restarts its 2000 ms wait.
	        if (scrolling) {
                    lastAutoScroll = tickClock;
                    scrollArmed = true;
	        }
                pendingKey = -1;
                break;
	    }
        }

        // Marks the last event as read once the queue is empty.
        GameCanvas.input.eventType = -100;	// mark the last event as consumed
    }


    /**
     * Both arrows are drawn one row at a time, arrowSize rows wide from arrowSpan down to 2 (10,
     * 8, 6, 4, 2) and centred at (176 - width) / 2. Subtraction binds before the shift.
     */
    private void drawScroll(Graphics g, int color)
    {
        if (scrolling == false)
            return;
    
        g.setColor(color);
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < arrowSize; i++) {
            int width = arrowSpan - (i << 1);
            int x = 176 - width >> 1;
            // The down arrow shows until the maximum offset is reached and narrows downward; the
            // up arrow shows once the offset is past 0 and narrows upward.
            if (scrollOffset < (wrapped.length - visibleRows) * (font.getHeight() + font.getLineSpacing()))
                g.drawLine(x, bottomY - arrowSize + i, x + width - 1, bottomY - arrowSize + i);
            if (scrollOffset > 0)
                g.drawLine(x, topY + arrowSize - i - 1, x + width - 1, topY + arrowSize - i - 1);
        }
    
    }

    /**
     * Clamps to the offset that puts the last row at the bottom and returns true on reaching it,
     * e.g. 10 rows, 8 visible and a pitch of 12 give 24; show() uses the true return to reverse
     * the automatic scroll.
     */
    private boolean scrollDown(int val)
    {
        scrollOffset += val;
        if (scrollOffset >= (wrapped.length - visibleRows) * (font.getHeight() + font.getLineSpacing())) {
            scrollOffset = (wrapped.length - visibleRows) * (font.getHeight() + font.getLineSpacing());
            return true;
        }
        return false;
    }

    /**
     * Clamps at 0 and returns true at the top, the point where automatic scrolling turns back
     * down.
     */
    private boolean scrollUp(int val)
    {
        scrollOffset -= val;
        if (scrollOffset < 0) {
            scrollOffset = 0;
            return true;
        }
        return false;
    }
}
