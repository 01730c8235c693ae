/*
 * MapView keeps the camera and a wrap-around tile buffer for the scrolling map. recalcView centres
 * the camera on the player, clamps it to the size given to setMapSize, and repaints the whole
 * buffer in GameCanvas.screenImage. After that, scroll repaints only the rows and columns that
 * come into view, rotating scrollRow and scrollCol instead of shifting pixels. drawMap blits the
 * buffer, draws uiSprite frame 20 at the player and each visible NPC, then draws y-sorted sprites
 * on top. scroll reads cameraX and cameraY to pick tiles, so the camera must be moved before it is
 * called.
 */
package z.bradalor.game;

import javax.microedition.lcdui.Graphics;
import bradalor.audio.MathUtil;

public final class MapView {
    /**
     * Buffer row and column that hold the camera's top-left tile. Both wrap within screenRows and
     * screenCols.
     */
    private static int scrollRow;
    private static int scrollCol;
    private static int moveX;
    private static int moveY;
    private static int mapWidthPx;
    private static int mapHeightPx;
    /**
     * Camera position in whole tiles. recalcView refreshes both, and scroll refreshes only the
     * axis that moved.
     */
    public static int cameraTileCol;
    public static int cameraTileRow;
    /**
     * Camera top-left in map pixels, set through clampCamera.
     */
    public static int cameraX;
    public static int cameraY;
    private static int viewWidth;
    private static int viewHeight;
    private static int halfViewWidth;
    private static int halfViewHeight;
    /**
     * Half the view size. recalcView sets the plain and Locked variants to the same values.
     */
    private static int centerX;
    private static int centerXLocked;
    private static int centerY;
    private static int centerYLocked;
    /**
     * Shared animation clock, passed to every sprite's drawAnim.
     */
    public static long tickTime;
    /**
     * Offsets computed by the last scroll. The negative-delta branches start repainting at these.
     */
    private int rowCursor;
    private int colCursor;
    /**
     * Offsets before the last scroll. The positive-delta branches start repainting here, because
     * the rows or columns leaving at the top or left are the ones that wrap round to the new
     * bottom or right edge.
     */
    private static int prevScrollRow;
    private int prevScrollCol;
    
    // The tile buffer wraps around at (scrollCol, scrollRow), so it is drawn as four quadrants.
    public final void drawMap(final Graphics graphics, final int originX, final int originY) {
        // Example with screenCols 12 and scrollCol 4: the copies go at originX - 56 and originX +
        // 112. Buffer column 4 lands at originX, and buffer column 0 continues at view column 8.
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        final int cx = GameCanvas.screenCols - scrollCol;
        final int cy = GameCanvas.screenRows - scrollRow;
        final int leftWidth = scrollCol * 14;
        final int rightOffset = cx * 14;
        final int topHeight = scrollRow * 14;
        final int bottomOffset = cy * 14;
        // The clip limits the four overlapping copies to the view area.
        graphics.setClip(GameCanvas.viewOffsetX, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        graphics.drawImage(GameCanvas.screenImage, originX - leftWidth, originY - topHeight, 20);
        graphics.drawImage(GameCanvas.screenImage, originX + rightOffset, originY - topHeight, 20);
        graphics.drawImage(GameCanvas.screenImage, originX - leftWidth, originY + bottomOffset, 20);
        graphics.drawImage(GameCanvas.screenImage, originX + rightOffset, originY + bottomOffset, 20);
        // Screen x subtracts cameraX - viewOffsetX, so everything is shifted right by viewOffsetX.
        // Every entry of npcs is tested, so none may be null.
        GameCanvas.uiSprite.drawFrame(graphics, 20, GameCanvas.player.getPixelX() - (MapView.cameraX - GameCanvas.viewOffsetX), GameCanvas.player.getPixelY() - MapView.cameraY, 0);
        for (int i = 0; i < GameCanvas.npcs.length; ++i) {
            if (GameCanvas.npcs[i].isVisible()) {
                GameCanvas.uiSprite.drawFrame(graphics, 20, GameCanvas.npcs[i].getPixelX() - (MapView.cameraX - GameCanvas.viewOffsetX), GameCanvas.npcs[i].getPixelY() - MapView.cameraY, 0);
            }
        }
        final int scrollX = MapView.cameraX - GameCanvas.viewOffsetX;
        final int cameraY = MapView.cameraY;
        final Graphics target = graphics;
        final int drawOffsetX = scrollX;
        final int drawOffsetY = cameraY;
        // The player always starts in slot 0. Every element of nearbyList is cast to Sprite.
        final Sprite[] sorted = new Sprite[GameCanvas.nearbyList.size() + 1];
        sorted[0] = GameCanvas.player;
        for (int j = 1; j < sorted.length; ++j) {
            sorted[j] = (Sprite) GameCanvas.nearbyList.elementAt(j - 1);
        }
        // Sort by y so that sprites lower on screen are drawn on top.
        for (int k = 1; k < sorted.length; ++k) {
            // Bubble sort: after pass k the k largest y values sit at the end. The swap happens
            // only on strictly greater y, so sprites with equal y keep their order.
            for (int l = 0; l < sorted.length - k; ++l) {
                if (sorted[l].getPixelY() > sorted[l + 1].getPixelY()) {
                    final Sprite sprite = sorted[l];
                    sorted[l] = sorted[l + 1];
                    sorted[l + 1] = sprite;
                }
            }
        }
        for (int index = 0; index < sorted.length; ++index) {
            sorted[index].drawAnim(target, MapView.tickTime, drawOffsetX, drawOffsetY);
        }
    }
    
    public static void recalcView() {
        final int pixelX = GameCanvas.player.getPixelX();
        final int pixelY = GameCanvas.player.getPixelY();
        MapView.viewWidth = GameCanvas.viewWidth;
        MapView.viewHeight = GameCanvas.viewHeight;
        MapView.halfViewHeight = MapView.viewHeight >> 1;
        MapView.halfViewWidth = MapView.viewWidth >> 1;
        MapView.centerYLocked = MapView.halfViewHeight;
        MapView.centerX = MapView.halfViewWidth;
        MapView.centerY = MapView.halfViewHeight;
        MapView.centerXLocked = MapView.halfViewWidth;
        // Both branches of each conditional give the same value, because the locked and plain
        // centres were just set equal. The camera becomes player position minus half the view,
        // clamped. Example: player (200, 150) with a 176x208 view asks for (112, 46).
        clampCamera((GameCanvas.player != null && GameCanvas.player.getDirection() != 2) ? (pixelX - MapView.centerXLocked) : (pixelX - MapView.centerX), (GameCanvas.player != null && GameCanvas.player.getDirection() != 0) ? (pixelY - MapView.centerYLocked) : (pixelY - MapView.centerY));
        MapView.cameraTileCol = MapView.cameraX / 14;
        MapView.cameraTileRow = MapView.cameraY / 14;
        // A full repaint resets the wrap, so buffer cell (i, j) holds tile (firstRow + i, firstCol
        // + j).
        MapView.scrollRow = (MapView.scrollCol = 0);
        final int firstRow = MapView.cameraY / 14;
        final int firstCol = MapView.cameraX / 14;
        int tileRow = firstRow;
        for (int i = 0; i < GameCanvas.screenRows; ++i) {
            int tileCol = firstCol;
            for (int j = 0; j < GameCanvas.screenCols; ++j) {
                drawTile(GameCanvas.screenGraphics, i, j, tileRow, tileCol);
                ++tileCol;
            }
            ++tileRow;
        }
    }
    
    public static void tick() {
        // The clock advances a fixed 40 per call, whatever real time has passed.
        MapView.tickTime += 40L;
        GameCanvas.player.update(MapView.tickTime);
    }
    
    public static void setMapSize(final int tilesWide, final int tilesHigh, final byte firstFlag, final byte secondFlag) {
        MapView.moveX = (MapView.moveY = 0);
        // These pixel sizes are the right and bottom limits used by clampCamera.
        MapView.mapWidthPx = tilesWide * 14;
        MapView.mapHeightPx = tilesHigh * 14;
    }
    
    public static final void centerOn(final int targetX, final int targetY) {
        // Uses the half-view centres stored by recalcView, so it depends on recalcView having run.
        clampCamera(targetX - MapView.centerX, targetY - MapView.centerYLocked);
    }
    
    /**
     * Low edges are clamped first, then high edges, and the high test uses the unclamped value.
     * Example: map 280 wide, view 176, x 150: 326 > 280, so cameraX = 104. If the map is smaller
     * than the view, the high clamp wins and the result is negative.
     */
    private static void clampCamera(final int x, final int y) {
        if (x < 0) {
            MapView.cameraX = 0;
        }
        else {
            MapView.cameraX = x;
        }
        if (y < 0) {
            MapView.cameraY = 0;
        }
        else {
            MapView.cameraY = y;
        }
        if (x + MapView.viewWidth > MapView.mapWidthPx) {
            MapView.cameraX = MapView.mapWidthPx - MapView.viewWidth;
        }
        if (y + MapView.viewHeight > MapView.mapHeightPx) {
            MapView.cameraY = MapView.mapHeightPx - MapView.viewHeight;
        }
    }
    
    public static final boolean isOnScreen(final int x, final int y, final int width, final int height) {
        // The view rectangle uses the same shifted origin as drawing, so x and y are map pixels.
        return MathUtil.intersects(x, y, width, height, MapView.cameraX - GameCanvas.viewOffsetX, MapView.cameraY, MapView.viewWidth, MapView.viewHeight);
    }
    
    private static final void drawTile(final Graphics graphics, final int bufferRow, final int bufferCol, final int tileRow, final int tileCol) {
        // The clip is reset to the whole buffer image so any cell can be painted.
        graphics.setClip(0, 0, GameCanvas.screenCols * 14, GameCanvas.screenRows * 14);
        final int drawX = bufferCol * 14;
        final int drawY = bufferRow * 14;
        // Row-major index. Tiles past the end of the grid read as -1 and are skipped, which leaves
        // the cell's old pixels in place.
        final int index = tileRow * GameCanvas.tileMap.getWidth() + tileCol;
        final short tileValue = GameCanvas.tileMap.getTileValue(index);
        final boolean seen = GameCanvas.tileMap.isSeen(index);
        if (tileValue >= 0) {
            GameCanvas.drawTile(graphics, drawX, drawY, tileValue, seen);
        }
    }
    
    // Shifts the wrapped tile buffer by the given column/row deltas and redraws the exposed strips.
    // Returns the last direction applied: 0 down, 1 up, 3 right, 2 left, or -1 if nothing moved.
    public final int scroll(final byte[] delta) {
        int direction = -1;
        // Offsets for both axes are updated before any repaint. That way the row strips start at
        // the new scrollCol and the column strips at the new scrollRow. A negative delta adds the
        // buffer size once, which covers deltas down to minus that size.
        if (delta[1] != 0) {
            if (delta[1] > 0) {
                this.rowCursor = (MapView.scrollRow + delta[1]) % GameCanvas.screenRows;
            }
            else {
                this.rowCursor = MapView.scrollRow + delta[1];
                if (this.rowCursor < 0) {
                    this.rowCursor += GameCanvas.screenRows;
                }
            }
            MapView.prevScrollRow = MapView.scrollRow;
            MapView.scrollRow = this.rowCursor;
        }
        if (delta[0] != 0) {
            if (delta[0] > 0) {
                this.colCursor = (MapView.scrollCol + delta[0]) % GameCanvas.screenCols;
            }
            else {
                this.colCursor = MapView.scrollCol + delta[0];
                if (this.colCursor < 0) {
                    this.colCursor += GameCanvas.screenCols;
                }
            }
            this.prevScrollCol = MapView.scrollCol;
            MapView.scrollCol = this.colCursor;
        }
        if (delta[1] != 0) {
            if (delta[1] > 0) {
                direction = 0;
                final byte rows = delta[1];
                final int firstRow = MapView.cameraY / 14;
                final int endRow = firstRow + GameCanvas.screenRows;
                final int firstCol = MapView.cameraX / 14;
                // Example with 10 rows, old scrollRow 7 and delta 2: the new scrollRow is 9.
                // Buffer rows 7 and 8 get tile rows firstRow + 8 and firstRow + 9, the new bottom
                // of the view.
                int bufferRow = MapView.prevScrollRow;
                int tileRow = endRow - rows;
                for (int i = 0; i < rows; ++i) {
                    int tileCol = firstCol;
                    int bufferCol = MapView.scrollCol;
                    for (int j = 0; j < GameCanvas.screenCols; ++j) {
                        drawTile(GameCanvas.screenGraphics, bufferRow, bufferCol, tileRow, tileCol);
                        ++tileCol;
                        bufferCol = (bufferCol + 1) % GameCanvas.screenCols;
                    }
                    ++tileRow;
                    bufferRow = (bufferRow + 1) % GameCanvas.screenRows;
                }
            }
            else {
                direction = 1;
                final byte rows = delta[1];
                final int firstRow = MapView.cameraY / 14;
                final int firstCol = MapView.cameraX / 14;
                // Scrolling up, the new top rows start at the new offset and take tile rows from
                // firstRow onward.
                int bufferRow = this.rowCursor;
                int tileRow = firstRow;
                for (int i = 0; i < Math.abs(rows); ++i) {
                    int tileCol = firstCol;
                    int bufferCol = MapView.scrollCol;
                    for (int j = 0; j < GameCanvas.screenCols; ++j) {
                        drawTile(GameCanvas.screenGraphics, bufferRow, bufferCol, tileRow, tileCol);
                        ++tileCol;
                        bufferCol = (bufferCol + 1) % GameCanvas.screenCols;
                    }
                    ++tileRow;
                    bufferRow = (bufferRow + 1) % GameCanvas.screenRows;
                }
            }
            // Only the axis that moved has its tile coordinate refreshed.
            MapView.cameraTileRow = MapView.cameraY / 14;
        }
        if (delta[0] != 0) {
            if (delta[0] > 0) {
                // When both axes move, this column direction overwrites the row direction in the
                // result.
                direction = 3;
                final byte cols = delta[0];
                final int firstRow = MapView.cameraY / 14;
                final int firstCol = MapView.cameraX / 14;
                final int endCol = firstCol + GameCanvas.screenCols;
                // As with rows, the columns that wrap round to the right edge get the last cols
                // tile columns of the view.
                int bufferCol = this.prevScrollCol;
                int tileCol = endCol - cols;
                for (int i = 0; i < cols; ++i) {
                    int tileRow = firstRow;
                    int bufferRow = MapView.scrollRow;
                    for (int j = 0; j < GameCanvas.screenRows; ++j) {
                        drawTile(GameCanvas.screenGraphics, bufferRow, bufferCol, tileRow, tileCol);
                        ++tileRow;
                        bufferRow = (bufferRow + 1) % GameCanvas.screenRows;
                    }
                    ++tileCol;
                    bufferCol = (bufferCol + 1) % GameCanvas.screenCols;
                }
            }
            else {
                direction = 2;
                final byte cols = delta[0];
                final int firstRow = MapView.cameraY / 14;
                final int firstCol = MapView.cameraX / 14;
                // The new left columns start at the new offset and take tile columns from firstCol
                // onward.
                int bufferCol = this.colCursor;
                int tileCol = firstCol;
                for (int i = 0; i < Math.abs(cols); ++i) {
                    int tileRow = firstRow;
                    int bufferRow = MapView.scrollRow;
                    for (int j = 0; j < GameCanvas.screenRows; ++j) {
                        drawTile(GameCanvas.screenGraphics, bufferRow, bufferCol, tileRow, tileCol);
                        ++tileRow;
                        bufferRow = (bufferRow + 1) % GameCanvas.screenRows;
                    }
                    ++tileCol;
                    bufferCol = (bufferCol + 1) % GameCanvas.screenCols;
                }
            }
            MapView.cameraTileCol = MapView.cameraX / 14;
        }
        return direction;
    }
    
    public static final int clampTileX(final int pixelX) {
        // Integer division truncates toward zero, so x from -13 to 13 all map to column 0. Only x
        // of -14 or less needs the low clamp.
        final int col = pixelX / 14;
        if (col < 0) {
            return 0;
        }
        if (col >= GameCanvas.tileMap.getWidth()) {
            return GameCanvas.tileMap.getWidth() - 1;
        }
        return col;
    }
    
    public static final byte tileTypeAt(final int x, final int y) {
        // Returns 0 while mapSprite is null, 2 for a solid tile and 1 for any other tile. Points
        // outside the map use the nearest edge tile.
        if (GameCanvas.mapSprite != null) {
            int row = y / 14;
            if (row < 0) {
                row = 0;
            }
            if (row >= GameCanvas.tileMap.getHeight()) {
                row = GameCanvas.tileMap.getHeight() - 1;
            }
            final int col = clampTileX(x);
            final int index = row * GameCanvas.tileMap.getWidth() + col;
            if (GameCanvas.tileMap.isSolid(index)) {
                return 2;
            }
            return 1;
        }
        return 0;
    }
    
    public static boolean isBlocked(final int x, final int y) {
        // True when the point is left of viewOffsetX or right of viewWidth measured from cameraX,
        // or above or below the view measured from cameraY, or on a solid tile.
        return x - MapView.cameraX < GameCanvas.viewOffsetX || y - MapView.cameraY < 0 || x - MapView.cameraX > GameCanvas.viewWidth || y - MapView.cameraY > GameCanvas.viewHeight || tileTypeAt(x, y) == 2;
    }
}
