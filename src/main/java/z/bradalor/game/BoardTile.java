/*
 * Places a fixed object on the 14-pixel tile grid: the constructor converts tile coordinates to
 * pixel coordinates, and getLeft and getTop report that pixel corner unchanged for layout and
 * drawing.
 */
package z.bradalor.game;

import javax.microedition.lcdui.Graphics;

/**
 * Object placed on the 14-pixel tile grid.
 */
public final class BoardTile extends Sprite {
    private byte kind;

    /**
     * Constructor.
     * @param tx        Tile X coordinate
     * @param ty        Tile Y coordinate
     * @param id        Object id
     */
    public BoardTile(final byte tx, final byte ty, final byte id) {
        this.tileX = tx;
        this.tileY = ty;
        this.id = id;
        this.visible = true;
        // Pixel position is the tile index times 14, so tile (3, 5) sits at pixel (42, 70); unlike
        // Walker, no fixed-point scaling is applied.
        this.pixelX = tx * 14;
        this.pixelY = ty * 14;
    }

    public final void drawAnim(final Graphics graphics, long time, final int offsetX, final int offsetY) {

        // Sets the clip to a fixed 176 by 208 rectangle from the origin, so a narrower clip left
        // by earlier drawing does not cut these tiles.
        graphics.setClip(0, 0, 176, 208);

        final short[] tiles = null;
        final byte[] flips = null;
        int k = 0;

        for (int i = 0; i < 0; i++) {
            for (int j = 0; j < 0; j++) {
                // Each tile is placed at the object's pixel corner plus its column and row times
                // 14, minus the camera offset; k walks the flat arrays row by row.
                GameCanvas.drawTile(graphics, pixelX + (j * 14) - offsetX, pixelY + (i * 14) - offsetY,
                		tiles[k], flips[k] != 0);
                k++;
            }
        }
    }

    public final int getFrameWidth() {
        return 0 * 14;
    }

    public final int getFrameHeight() {
        return 0 * 14;
    }

    public final int getLeft() {
        return pixelX;
    }

    public final int getTop() {
        return pixelY;
    }

    public final void setKind(final byte b) {
        this.kind = b;
    }
}
