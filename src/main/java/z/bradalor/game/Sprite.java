/*
 * Sprite holds one drawable map object: its tile and pixel position, its sheet and current frame,
 * and its animation timing. pixelX is the horizontal centre and pixelY the bottom edge, as getLeft
 * and getTop show, and updateFrameSize derives both from the tile and the frame size. drawAnim
 * turns the time since animStartTime into a draw call on the sheet, chosen by animMode. Here the
 * direction methods do nothing and getKind returns 0; Actor overrides them.
 */
package z.bradalor.game;

import javax.microedition.lcdui.Graphics;
import bradalor.audio.MathUtil;
import bradalor.sprite.SpriteSet;

public class Sprite
{
    public final short getTypeId()
    {
        return this.typeId;
    }
    
    public final void setTypeId(final short typeId)
    {
        this.typeId = typeId;
    }
    
    public byte getKind()
    {
        return 0;
    }
    
    public final byte getState()
    {
        return this.state;
    }
    
    /**
     * Also restarts the animation clock, so the next drawAnim measures elapsed time from
     * startTime.
     */
    public final void setState(final byte state, final long startTime)
    {
        this.state = state;
        this.animStartTime = startTime;
    }
    
    public final int getTileX()
    {
        return this.tileX;
    }
    
    public final void setTileX(final byte tileX)
    {
        this.tileX = tileX;
    }
    
    public final int getTileY()
    {
        return this.tileY;
    }
    
    public final void setTileY(final byte tileY)
    {
        this.tileY = tileY;
    }
    
    /**
     * pixelX is the horizontal centre, so the left edge is half the frame width to its left.
     */
    public int getLeft()
    {
        return this.pixelX - (this.frameWidth >> 1);
    }
    
    /**
     * pixelY is the bottom edge, so the top is one frame height above it.
     */
    public int getTop()
    {
        return this.pixelY - this.frameHeight;
    }
    
    public final boolean isVisible()
    {
        return this.visible;
    }
    
    public final void setVisible(final boolean visible)
    {
        this.visible = visible;
    }
    
    public int getFrameWidth()
    {
        return this.frameWidth;
    }
    
    public int getFrameHeight()
    {
        return this.frameHeight;
    }
    
    public int getPixelX()
    {
        return this.pixelX;
    }
    
    public void setPixelX(final int pixelX)
    {
        this.pixelX = pixelX;
    }
    
    public int getPixelY()
    {
        return this.pixelY;
    }
    
    public void setPixelY(final int pixelY)
    {
        this.pixelY = pixelY;
    }
    
    // 8192 is the horizontal flip transform passed to the sprite set.
    public void drawAnim(final Graphics graphics, final long time, final int offsetX, final int offsetY) {
        // With no sheet, nothing is drawn and the animation state stays unchanged.
        if (this.sheet == null) {
            return;
        }
        final long elapsed = time - this.animStartTime;
        switch (this.animMode) {
            // Mode 0 plays a timed animation. When it is not looping, a return of -1 marks it
            // finished; looping animations never set finished. Modes 1 and 2 draw a single frame
            // or tile, and any other mode draws nothing.
            case 0: {
                if (this.looping) {
                    this.animIndex = this.sheet.updateAnimation(graphics, this.frameIndex, elapsed, this.pixelX - (this.frameWidth >> 1) - offsetX, this.pixelY - offsetY, this.mirrored ? 8192 : 0, this.looping);
                    break;
                }
                this.animIndex = this.sheet.updateAnimation(graphics, this.frameIndex, elapsed, this.pixelX - (this.frameWidth >> 1) - offsetX, this.pixelY - offsetY, this.mirrored ? 8192 : 0, this.looping);
                if (this.animIndex == -1) {
                    this.finished = true;
                }
                break;
            }
            case 1: {
                this.sheet.drawFrame(graphics, this.frameIndex, this.pixelX - (this.frameWidth >> 1) - offsetX, this.pixelY - offsetY, this.mirrored ? 8192 : 0);
                break;
            }
            case 2: {
                this.sheet.drawTile(graphics, this.frameIndex, this.pixelX - (this.frameWidth >> 1) - offsetX, this.pixelY - offsetY, this.mirrored ? 8192 : 0);
                break;
            }
        }
    }
    
    /**
     * Clears finished so a non-looping animation can play again. animStartTime is reset only by
     * setState, so elapsed time keeps counting from the old start.
     */
    public void setAnimation(final byte animMode, final byte frameIndex, final boolean looping) {
        this.animMode = animMode;
        this.frameIndex = frameIndex;
        this.looping = looping;
        this.finished = false;
    }
    
    public final byte getAnimMode() {
        return this.animMode;
    }
    
    public final void setMirrored(final boolean mirrored) {
        this.mirrored = mirrored;
    }
    
    public final short getId() {
        return this.id;
    }
    
    public final void setId(final short id) {
        this.id = id;
    }
    
    public final void setSheet(final SpriteSet sheet) {
        this.sheet = sheet;
    }
    
    public void updateFrameSize() {
        // In mode 0 the size comes from the byte at pixelData[pixelStarts[frameIndex]], used as
        // the frame number. Other modes use frameIndex directly. A sheet must be set first.
        if (this.animMode == 0) {
            final byte frame = this.sheet.pixelData[this.sheet.pixelStarts[this.frameIndex]];
            this.frameWidth = this.sheet.widths[frame];
            this.frameHeight = this.sheet.heights[frame];
        }
        else {
            this.frameWidth = this.sheet.widths[this.frameIndex];
            this.frameHeight = this.sheet.heights[this.frameIndex];
        }
        // Example: tileX 3, tileY 5 and a 10x12 frame give pixelX 42 + 5 = 47 and pixelY 70.
        this.pixelX = (this.tileX * 14 + (this.frameWidth >> 1));
        this.pixelY = this.tileY * 14;
    }
    
    public byte getDirection() {
        return 0;
    }
    
    public void faceTarget(final int targetX, final int targetY) {
    }
    
    public void setDirection(final byte direction) {
    }
    
    public Sprite() {
        // Start time comes from MathUtil.random between tickTime - 5000 and tickTime. Sprites
        // created at the same moment can therefore get different elapsed times in drawAnim.
        this.animStartTime = MathUtil.random((int)MapView.tickTime - 5000, (int)MapView.tickTime);
    }
    
    protected int pixelX;
    protected int pixelY;
    protected int frameWidth;
    protected int frameHeight;
    protected byte tileX;
    protected byte tileY;
    protected boolean visible;
    protected short id;
    protected byte frameIndex;
    /**
     * Last result of updateAnimation. -1 ends a non-looping animation.
     */
    protected int animIndex;
    protected byte animMode;
    protected boolean looping;
    protected boolean finished;
    protected SpriteSet sheet;
    protected long animStartTime;
    protected byte state;
    protected boolean mirrored;
    private short typeId;
}
