package z.bradalor.game;

import javax.microedition.lcdui.Graphics;

public final class MenuCursor
{

	// Constants for cursor configuration
	private static int yOffset = 8;
	private static int arrowOffset = 2;
	private int arrowSize = (yOffset - 2 * arrowOffset);

	public static int cursorIndex;
	private static int cursorX, cursorY, cursorWidth, cursorHeight;
	public static int gap;
	private int navMode = 0;
	public boolean wrapAround;
	public int selectedIndex;
	public int scrollOffset = -1;
	public static int firstDrawIndex, lastDrawIndex;
	public int drawPos[];
	private static int ytot = 0;
	private int prevAccel = -1;


	// Set the selected item
	public final void setIndex(int idx)
	{
		if (idx > cursorHeight / (drawPos[0] + gap)) {
			firstDrawIndex = idx - cursorHeight / (drawPos[0] + gap);
			lastDrawIndex = idx;
			scrollOffset = cursorY + cursorHeight - sumSizes(lastDrawIndex, false);
		}
		selectedIndex = idx;
	}

	public final void init(int cursorType, int planeBox[], int[] drawPos,
		int reserved, boolean cachedItems, int spacing)
	{
		cursorIndex = cursorType;
		cursorX = planeBox[0];
		cursorY = planeBox[1] + yOffset;
		cursorWidth = planeBox[2];
		cursorHeight = planeBox[3] - 2 * yOffset;
		this.drawPos = drawPos;
		gap = 4;
		navMode = 0;
		wrapAround = navMode != 1;
		selectedIndex = 0;
		firstDrawIndex = 0;
		scrollOffset = -1;
		ytot = sumSizes(drawPos.length - 1, true);
		boolean allSameSize = true;
		int commonSize = drawPos[0];
		for (int i = 1; i < drawPos.length && allSameSize; i++)
			if (commonSize != drawPos[i])
				allSameSize = false;
		if (ytot <= cursorHeight) {
			scrollOffset = cursorY + (cursorHeight - ytot >> 1);
		} else {
			if (allSameSize) { // list is longer than fits: shrink the visible area to whole items and center it
				if (true) {
					int lc = 0;
					int ytot = 0;
					lc = cursorHeight / (drawPos[0] + gap);
					ytot = lc * (drawPos[0] + gap);
					if (ytot + drawPos[0] <= cursorHeight)
						ytot += drawPos[0];
					else
						ytot -= gap;
					cursorY += cursorHeight - ytot >> 1;
					cursorHeight = ytot;
				}
			}
			if (scrollOffset == -1)
				scrollOffset = cursorY - sumSizes(firstDrawIndex - 1, true);
		}
		recomputeVisible();
	}

	private void recomputeVisible()
	{
		firstDrawIndex = -1;
		lastDrawIndex = drawPos.length - 1;
		int y = scrollOffset;
		for (int i = 0; i < drawPos.length; i++) {
			if (firstDrawIndex == -1 && y + drawPos[i] > cursorY)
				firstDrawIndex = i;
			if (y >= cursorY + cursorHeight) {
				lastDrawIndex = i - 1;
				break;
			}
			y += drawPos[i] + gap;
		}
	}

	private int sumSizes(int idx, boolean includeLast)
	{
		int total = 0;
		for (int i = 0; i <= idx && i < drawPos.length; i++) {
			total += drawPos[i];
			if (i < drawPos.length - 1 && (i < idx || includeLast == true))
				total += gap;
		}
		return total;
	}

	private void scroll(long firedCount, int dir, int acc)
	{
		int temp=0;
		prevAccel = dir;
		if (drawPos == null)
			return;
		if (navMode == 0) {
			if (prevAccel == 0) {
				if (selectedIndex < drawPos.length - 1)
					selectedIndex++;
				else if (firstDrawIndex != 0) {    // wraparound menu
					selectedIndex = 0;
					firstDrawIndex = 0;
					lastDrawIndex = cursorHeight / (drawPos[0] + gap);
					scrollOffset = cursorY;
				} else
					selectedIndex = 0;
				if (ytot > cursorHeight && selectedIndex >= lastDrawIndex) {
					lastDrawIndex = selectedIndex + 1;
					if (lastDrawIndex > drawPos.length - 1)
						lastDrawIndex = drawPos.length - 1;
				} else if (selectedIndex < lastDrawIndex - 1 || scrollOffset + sumSizes(lastDrawIndex, false) <= cursorY + cursorHeight)
					return;
				scrollOffset = cursorY + cursorHeight - sumSizes(lastDrawIndex, false);
				temp = sumSizes(selectedIndex - 1, true);
				if (scrollOffset + temp < cursorY)
					scrollOffset = cursorY - temp;
				if (scrollOffset > cursorY)
					scrollOffset = cursorY;
			} 
			else if (prevAccel == 1) {
				if (selectedIndex > 0)
					selectedIndex--;
				else if (lastDrawIndex != drawPos.length - 1) {
					selectedIndex = drawPos.length - 1;
					firstDrawIndex = drawPos.length - cursorHeight / (drawPos[0] + gap) - 1;
					lastDrawIndex = drawPos.length - 1;
					scrollOffset = cursorY + cursorHeight - sumSizes(lastDrawIndex, false);
				} else
					selectedIndex = drawPos.length - 1;
				if (ytot > cursorHeight && selectedIndex <= firstDrawIndex) {
					firstDrawIndex = selectedIndex - 1;
					if (firstDrawIndex < 0)
						firstDrawIndex = 0;
				} else if (selectedIndex != firstDrawIndex + 1 || scrollOffset + sumSizes(firstDrawIndex - 1, false) >= cursorY)
					return;
				scrollOffset = cursorY - sumSizes(firstDrawIndex - 1, true);
				temp = sumSizes(selectedIndex, false);
				if (scrollOffset + temp > cursorY + cursorHeight)
					scrollOffset = cursorY + cursorHeight - temp;
				if (scrollOffset + ytot < cursorY + cursorHeight)
					scrollOffset = cursorY;
			}
		} 
		else if (navMode == 1 && ytot > cursorHeight) {    // free scrolling by pixels
			if (prevAccel == 0) {
				scrollOffset -= 2;
				if (scrollOffset + ytot < cursorY + cursorHeight)
					scrollOffset = cursorY + cursorHeight - ytot;
			} else if (prevAccel == 1) {
				scrollOffset += 2;
				if (scrollOffset > cursorY)
					scrollOffset = cursorY;
			}
		}
		recomputeVisible();
	}

	public final void handleKey(char key, long firedCount)
	{
		prevAccel = -1;
		switch (key) {
			case '\u0006':
			case '8':
				scroll(firedCount, 0, 2);
				break;
			case '\u0005':
			case '2':
				scroll(firedCount, 1, 2);
				break;
		}
	}
	// The y offset of the first drawn menu item
	public final int offsetOfFirst()
	{
		int y = scrollOffset;
		for (int i = 0; i < firstDrawIndex; i++)
			y += drawPos[i] + gap;
		return y;
	}

	// The vertical distance between menu item i and i+1
	public final int spanOf(int i)
	{
		return drawPos[i] + gap;
	}

	// Draws the scroll arrows above and below the list when not all items fit
	public final void draw(Graphics g, int y)
	{
		if (lastDrawIndex - firstDrawIndex == drawPos.length - 1)
			return;
		int x = cursorX + (cursorWidth >> 1);
		g.setClip(0, 0, 176, 208);
		drawBar(g, x, cursorY - yOffset + arrowOffset, arrowSize, true, y);
		drawBar(g, x, cursorY + cursorHeight + arrowOffset,
			arrowSize, false, y);
	}

	private static void drawBar(Graphics g, int x, int y, int height,
								boolean pointUp, int color)
	{
		g.setColor(color);
		int halfWidth = 0;
		if (!pointUp)
			halfWidth = height - 1;
		for (int i = 0; i < height; i++)
			g.drawLine(x - (halfWidth - i),
				y + i, x + (halfWidth - i), y + i);
	}
}
