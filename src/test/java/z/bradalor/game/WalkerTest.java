package z.bradalor.game;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import bradalor.audio.ResourceLoader;
import bradalor.sprite.SpriteSet;

import static org.junit.Assert.*;

/** The player walking on a 10x10 map of 14-pixel tiles: 0 down, 1 up, 2 left, 3 right. */
public class WalkerTest {

    @BeforeClass
    public static void view() {
        // tiles only block while a map sprite is loaded
        GameCanvas.mapSprite = new SpriteSet(ResourceLoader.get().read("tiles.ajo"), 0, 1, true, false);
        // the whole 140x140 map on the screen, so that only tiles block
        GameCanvas.viewOffsetX = 0;
        GameCanvas.viewWidth = 176;
        GameCanvas.viewHeight = 208;
        MapView.cameraX = 0;
        MapView.cameraY = 0;
    }

    /**
     * Holds a direction for a number of frames, as the game loop does (move, then MapView.tick), checking that the
     * foot box (x-5..x+5, y-4..y+4) never overlaps a solid tile; returns where the walker ends.
     */
    private static int[] walk(int[][] solidTiles, int x, int y, int direction, int frames) {
        // A fresh grid for each walk keeps solid tiles from earlier calls out of this one.
        GameCanvas.tileMap = new TileGrid((byte) 10, (byte) 10, 100);
        for (int[] tile : solidTiles)
            GameCanvas.tileMap.setSolid(tile[1] * 10 + tile[0], true);
        Walker walker = new Walker(x, y);
        GameCanvas.player = walker;
        for (int frame = 0; frame < frames; frame++) {
            walker.move((byte) direction);
            MapView.tick();
            x = walker.getPixelX();
            y = walker.getPixelY();
            // Tile k covers pixels k * 14 to k * 14 + 13, hence the >= on one side and the < on
            // the other.
            for (int[] tile : solidTiles)
                assertFalse("foot at " + x + "," + y + " in tile " + tile[0] + "," + tile[1],
                        x + 5 >= tile[0] * 14 && x - 5 < tile[0] * 14 + 14
                                && y + 4 >= tile[1] * 14 && y - 4 < tile[1] * 14 + 14);
        }
        return new int[] { x, y };
    }

    @Test
    public void freePathMovesTwoPixelsAFrame() {
        // 10 frames at 2 pixels each move the walker 20 pixels, for example from 70 to 90.
        assertArrayEquals(new int[] { 70, 90 }, walk(new int[0][], 70, 70, 0, 10));
        assertArrayEquals(new int[] { 70, 50 }, walk(new int[0][], 70, 70, 1, 10));
        assertArrayEquals(new int[] { 50, 70 }, walk(new int[0][], 70, 70, 2, 10));
        assertArrayEquals(new int[] { 90, 70 }, walk(new int[0][], 70, 70, 3, 10));
    }

    @Test
    public void wallStopsTheWalkerAtItsEdge() {
        // A whole row, y index 2, and a whole column, x index 5, leave no free tile to slide
        // round.
        int[][] row = new int[10][], column = new int[10][];
        for (int k = 0; k < 10; k++) {
            row[k] = new int[] { k, 2 };
            column[k] = new int[] { 5, k };
        }
        // up into row 2 (y 28-41): the foot's top stops at 42
        assertArrayEquals(new int[] { 63, 46 }, walk(row, 63, 60, 1, 20));
        // right into column 5 (x 70-83): the foot's right stops before 70 (here at 68, 2 pixels a step)
        assertArrayEquals(new int[] { 63, 49 }, walk(column, 51, 49, 3, 20));
        // a lone tile, but the tile above the walker is solid: no way round
        assertArrayEquals(new int[] { 64, 47 }, walk(new int[][] { { 5, 3 }, { 4, 2 } }, 50, 47, 3, 30));
    }

    @Test
    public void walkerSlidesRoundACornerWhenTheTileBesideIsFree() {
        int[][] tile = { { 5, 3 } }; // x 70-83, y 42-55
        // each time the walker ends past the tile, off the line it started on
        // walking right, the foot in the tile's upper half: round its top; in the lower half: round its bottom
        int[] end = walk(tile, 50, 47, 3, 30);
        assertTrue(Arrays.toString(end), end[0] - 5 > 83 && end[1] < 47);
        end = walk(tile, 50, 51, 3, 30);
        assertTrue(Arrays.toString(end), end[0] - 5 > 83 && end[1] > 51);
        // walking left onto the tile at 3,3 (x 42-55)
        end = walk(new int[][] { { 3, 3 } }, 90, 47, 2, 40);
        assertTrue(Arrays.toString(end), end[0] + 5 < 42 && end[1] < 47);
        // walking down onto the tile at 5,5 (x 70-83, y 70-83), left of its middle and right of it
        tile = new int[][] { { 5, 5 } };
        // The middle of x 70-83 is about 77, so 72 lies left of it and 80 right of it.
        end = walk(tile, 72, 40, 0, 30);
        assertTrue(Arrays.toString(end), end[0] < 72 && end[1] - 4 > 83);
        end = walk(tile, 80, 40, 0, 30);
        assertTrue(Arrays.toString(end), end[0] > 80 && end[1] - 4 > 83);
    }
}
