/*
 * Actor is the sprite variant that has a facing. It picks one of four directions from a target
 * point, turns that direction into a horizontal flip, and combines it with a two-value stance to
 * choose the frame. Frames come in pairs per stance: frameIndex is stance * 2, plus one for
 * directions 1 and 3. setStance and setAnimation recompute frameIndex, but setDirection only
 * changes the flip, so a new direction reaches frameIndex on the next of those calls. pixelX is
 * the horizontal centre, and pixelY sits half a tile above the tile's top edge.
 */
package z.bradalor.game;

import javax.microedition.lcdui.Graphics;

public final class Actor extends Sprite {
    private byte direction;
    private byte stance;
    
    public final byte getKind() {
        return 1;
    }
    
    public final void setStance(final byte value) {
        // Values above 1 become 1, and negative values are kept as given. Example: stance 1 with
        // direction 3 gives frameIndex 3.
        this.stance = ((value <= 1) ? value : 1);
        this.frameIndex = (byte)(this.stance << 1);
        if (this.direction == 1 || this.direction == 3) {
            ++this.frameIndex;
        }
    }
    
    public final void faceTarget(final int targetX, final int targetY) {
        byte direction;
        // Screen y grows downward, so 1 means the target is up-left, 0 down-right, 3 up-right and
        // 2 down-left. An equal x counts as left and an equal y counts as up.
        if (this.getPixelX() >= targetX && this.getPixelY() >= targetY) {
            direction = 1;
        }
        else if (this.getPixelX() < targetX && this.getPixelY() < targetY) {
            direction = 0;
        }
        else if (this.getPixelX() < targetX && this.getPixelY() >= targetY) {
            direction = 3;
        }
        else {
            direction = 2;
        }
        this.setDirection(direction);
    }
    
    public final void setDirection(final byte direction) {
        this.direction = direction;
        this.mirrored = false;
        // Only directions 0 and 3, the two with the target to the right, set the flip.
        if (this.direction == 3 || this.direction == 0) {
            this.mirrored = true;
        }
    }
    
    public final void updateFrameSize() {
        if (this.animMode == 0) {
            final byte frame = this.sheet.pixelData[this.sheet.pixelStarts[this.frameIndex]];
            this.frameWidth = this.sheet.widths[frame];
            this.frameHeight = this.sheet.heights[frame];
        }
        else {
            this.frameWidth = this.sheet.widths[this.frameIndex];
            this.frameHeight = this.sheet.heights[this.frameIndex];
        }
        // Example: tileX 3 with a 10-pixel-wide frame gives pixelX 42 + 5 = 47. pixelY is 7 pixels
        // higher than Sprite.updateFrameSize would give.
        this.pixelX = (this.tileX * 14 + (this.frameWidth >> 1));
        this.pixelY = this.tileY * 14 - 7;
    }
    
    public final void setAnimation(final byte animMode, final byte stanceValue, final boolean looping) {
        // The second argument is a stance, not a frame. The frame is derived from stance and
        // direction exactly as in setStance.
        this.stance = ((stanceValue <= 1) ? stanceValue : 1);
        this.animMode = animMode;
        this.frameIndex = (byte)(this.stance << 1);
        if (this.direction == 1 || this.direction == 3) {
            ++this.frameIndex;
        }
        this.looping = looping;
        this.finished = false;
    }
    
    public final void drawAnim(final Graphics graphics, final long time, final int offsetX, final int offsetY) {
        final long elapsed = time - this.animStartTime;
        switch (this.animMode) {
            case 0: {
                if (this.looping) {
                    // x is passed without subtracting half the frame width, unlike
                    // Sprite.drawAnim. There is no null check on sheet, so setSheet must have been
                    // called first.
                    this.animIndex = this.sheet.updateAnimation(graphics, this.frameIndex, elapsed, this.pixelX - offsetX, this.pixelY - offsetY, this.mirrored ? 8192 : 0, this.looping);
                    break;
                }
                this.animIndex = this.sheet.updateAnimation(graphics, this.frameIndex, elapsed, this.pixelX - offsetX, this.pixelY - offsetY, this.mirrored ? 8192 : 0, this.looping);
                if (this.animIndex == -1) {
                    this.finished = true;
                }
                break;
            }
            case 1: {
                this.sheet.drawFrame(graphics, this.frameIndex, this.pixelX - offsetX, this.pixelY - offsetY, this.mirrored ? 8192 : 0);
                break;
            }
            case 2: {
                this.sheet.drawTile(graphics, this.frameIndex, this.pixelX - offsetX, this.pixelY - offsetY, this.mirrored ? 8192 : 0);
                break;
            }
        }
    }
    
    public final byte getDirection() {
        return this.direction;
    }
    
    public final byte getStance() {
        return this.stance;
    }
}
