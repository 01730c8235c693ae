/*
 * TileGrid stores one map as three parallel arrays indexed row-major (row * width + col): tile
 * values, solid flags and seen flags. It also keeps an optional list of pixel-centre markers.
 * MapView reads it through GameCanvas.tileMap, skipping negative tile values when drawing and
 * using the solid flags for blocking.
 */
package z.bradalor.game;

import java.util.Vector;

public final class TileGrid
{
    /**
     * size is used as the length of all three arrays and is not checked against width * height.
     * tileset starts at -1.
     */
    public TileGrid(final byte width, final byte height, final int size) {
        this.width = width;
        this.height = height;
        this.tileset = -1;
        this.tiles = new short[size];
        this.solidFlags = new boolean[size];
        this.seenFlags = new boolean[size];
    }
    
    // Stores the pixel centre of the given tile rectangle together with its tag.
    public final void addMarker(final byte col, final byte row, final byte cols, final byte rows, final byte tag) {
        if (this.markers == null) {
            this.markers = new Vector();
        }
        final int[] marker = new int[3];
        // Example: col 2 spanning 3 tiles gives 28 + 21 = 49.
        marker[0] = col * 14 + (cols * 14 >> 1);
        marker[1] = row * 14 + (rows * 14 >> 1);
        marker[2] = tag;
        this.markers.addElement(marker);
    }
    
    public final int[] getMarker(final int index) {
        // Throws if no marker has been added since construction or since clearMarkers.
        return (int[]) this.markers.elementAt(index);
    }
    
    public final void clearMarkers() {
        this.markers = null;
    }
    
    public final void setTileset(final byte tileset) {
        this.tileset = tileset;
    }
    
    public final byte getTileset() {
        return this.tileset;
    }
    
    public final byte getWidth() {
        return this.width;
    }
    
    public final byte getHeight() {
        return this.height;
    }
    
    public final short getTileValue(final int index) {
        // Indexes at or past the end read as -1, which MapView.drawTile skips.
        if (index < this.tiles.length) {
            return this.tiles[index];
        }
        return -1;
    }
    
    public static int toIndex(final int col, final int row) {
        // Uses the width of GameCanvas.tileMap, not of this grid.
        return row * GameCanvas.tileMap.width + col;
    }
    
    public final boolean isSolid(final int index) {
        // The bound uses tiles.length, which matches the flag arrays because all three are built
        // with the same size.
        return index < this.tiles.length && this.solidFlags[index];
    }
    
    public final void setSolid(final int index, final boolean solid) {
        this.solidFlags[index] = solid;
    }
    
    public final boolean isSeen(final int index) {
        return index < this.tiles.length && this.seenFlags[index];
    }
    
    public final void setTileValue(final int index, final short value) {
        this.tiles[index] = value;
    }
    
    public final void setBlocked(final int index, final boolean blocked) {
        // Writes the same flags as setSolid.
        this.solidFlags[index] = blocked;
    }
    
    public final void setSeen(final int index, final boolean seen) {
        this.seenFlags[index] = seen;
    }
    
    private byte width;
    private byte height;
    private byte tileset;
    private short[] tiles;
    private boolean[] solidFlags;
    private boolean[] seenFlags;
    private Vector markers;
}
