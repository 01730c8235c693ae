package z.bradalor.game;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/** The menu cursor as GameCanvas.setMenu sets it up: items of the big font's height in the lower menu box. */
public class MenuCursorTest {
    private static final char DOWN = '\u0006', UP = '\u0005';
    // Items may be drawn from the box's top + 8 to its bottom - 8 (the arrows are drawn in those margins)
    private static final int[] BOX = { 2, 124, 172, 84 };
    private static final int TOP = 132, BOTTOM = 200;

    private static MenuCursor cursor(int items) {
        int[] heights = new int[items];
        Arrays.fill(heights, 11);
        MenuCursor cursor = new MenuCursor();
        cursor.init(0, BOX, heights, 4, true, 0);
        return cursor;
    }

    /** The selection is among the drawn items and those, drawn as GameCanvas draws them, stay inside the box. */
    private static void assertShowsSelection(MenuCursor cursor, int selected) {
        String at = "selected " + selected;
        assertEquals(at, selected, cursor.selectedIndex);
        assertTrue(at, MenuCursor.firstDrawIndex <= selected && selected <= MenuCursor.lastDrawIndex);
        int y = cursor.offsetOfFirst();
        assertTrue(at + ": first item at " + y, y >= TOP);
        for (int item = MenuCursor.firstDrawIndex; item < MenuCursor.lastDrawIndex; item++)
            y += cursor.spanOf(item);
        assertTrue(at + ": last item ends at " + (y + 11), y + 11 <= BOTTOM);
    }

    @Test
    public void longListScrollsWithTheSelectionAndWrapsAround() {
        MenuCursor cursor = cursor(6);
        assertShowsSelection(cursor, 0);
        assertEquals(0, MenuCursor.firstDrawIndex);
        assertEquals("as many items as fit", 3, MenuCursor.lastDrawIndex);
        int topOffset = cursor.scrollOffset;
        // the window scrolls so that the next item in the direction of travel shows, while there is one
        int[] first = { 0, 0, 1, 2, 2, 0 };
        for (int step = 1; step <= 12; step++) {
            cursor.handleKey(DOWN, step);
            assertShowsSelection(cursor, step % 6);
            assertEquals(first[(step - 1) % 6], MenuCursor.firstDrawIndex);
            assertEquals(3, MenuCursor.lastDrawIndex - MenuCursor.firstDrawIndex);
        }
        // past the last item: back on the first, scrolled back to the top
        assertEquals(0, MenuCursor.firstDrawIndex);
        assertEquals(topOffset, cursor.scrollOffset);
        // up from the first item: the last one, the window at the end of the list
        first = new int[] { 2, 2, 2, 1, 0, 0 };
        for (int step = 1; step <= 12; step++) {
            cursor.handleKey(UP, step);
            assertShowsSelection(cursor, (12 - step) % 6);
            assertEquals(first[(step - 1) % 6], MenuCursor.firstDrawIndex);
            assertEquals(3, MenuCursor.lastDrawIndex - MenuCursor.firstDrawIndex);
        }
    }

    @Test
    public void shortListIsCentredAndNeverScrolls() {
        MenuCursor cursor = cursor(2);
        int offset = cursor.scrollOffset;
        assertEquals("as far from the top as from the bottom", offset - TOP, BOTTOM - (offset + 11 + 4 + 11));
        char[] keys = { DOWN, DOWN, DOWN, UP, UP, UP };
        int[] selected = { 1, 0, 1, 0, 1, 0 };
        for (int k = 0; k < keys.length; k++) {
            cursor.handleKey(keys[k], k);
            assertShowsSelection(cursor, selected[k]);
            assertEquals(offset, cursor.scrollOffset);
            assertEquals(0, MenuCursor.firstDrawIndex);
            assertEquals(1, MenuCursor.lastDrawIndex);
        }
    }

    @Test
    public void setIndexPastTheFirstPageShowsTheSelection() {
        MenuCursor cursor = cursor(10);
        cursor.setIndex(4);
        assertShowsSelection(cursor, 4);
    }
}
