/*
 * Checks BitmapFont.wrap on a text with a line break and a word too long for any line, using the
 * width of its first three words as the limit. Each line must fit, must not be able to take more,
 * and must hold no edge space or break. Together the lines must cover every character that is not
 * a space or break.
 */
package bradalor.sprite;

import org.junit.Test;

import bradalor.audio.ResourceLoader;

import static org.junit.Assert.*;

/** BitmapFont.wrap with the game's small font (letters 5 pixels wide, i and l 2, m and w 6, the space 3). */
public class BitmapFontTest {

    @Test
    public void wrapFillsLinesUpToTheWidthBreakingAtSpacesAndLineBreaks() {
        BitmapFont font = new BitmapFont(ResourceLoader.get().read("smallfontb.ajo"), 0);
        char[] text = "The old king waits in the hall\nGo Abracadabrasimsalabim now".toCharArray();
        int width = font.stringWidth("The old king".toCharArray());
        // charsWidth adds one pixel after each glyph and drops the last one: the glyphs sum to 50
        // pixels, and 11 gaps make 61.
        assertEquals("the glyphs 5 5 5 3 5 2 5 3 5 2 5 5 and a pixel between them", 61, width);
        short[][] lines = font.wrap(text, width);

        assertEquals("a line exactly as wide fits", "The old king", new String(text, lines[0][0], lines[0][1] - lines[0][0]));
        StringBuilder covered = new StringBuilder();
        boolean brokenAtNewline = false, wordCut = false;
        for (int i = 0; i < lines.length; i++) {
            int start = lines[i][0], end = lines[i][1];
            String line = new String(text, start, end - start);
            assertTrue("line " + i + " '" + line + "' fits", font.stringWidth(line.toCharArray()) <= width);
            assertFalse(line, line.startsWith(" ") || line.endsWith(" ") || line.indexOf('\n') >= 0);
            covered.append(line.replace(" ", ""));
            if (end == text.length)
                continue;
            // wrap skips the space or line break that ended a line, but a cut word goes on at the
            // very next character.
            assertEquals("the next line starts after the break", end + (text[end] == ' ' || text[end] == '\n' ? 1 : 0),
                    lines[i + 1][0]);
            if (text[end] == '\n') {
                brokenAtNewline = true;
                continue;
            }
            // no more fits: the next word, or for a cut word its next letter
            int next = end + 1;
            if (text[end] == ' ')
                while (next < text.length && text[next] != ' ' && text[next] != '\n')
                    next++;
            else {
                assertFalse("a word is cut only when alone on its line: '" + line + "'", line.contains(" "));
                wordCut = true;
            }
            // The text from the line's start up to next includes the space that ended the line, so
            // the trace checks the line plus the whole next word, or plus one more letter of a cut
            // word.
            char[] longer = new char[next - start];
            System.arraycopy(text, start, longer, 0, longer.length);
            assertTrue("line " + i + " '" + line + "' could be longer", font.stringWidth(longer) > width);
        }
        assertTrue(brokenAtNewline);
        assertTrue("the long word is cut", wordCut);
        // Removing spaces and breaks from both sides shows that no character was lost or repeated
        // between lines.
        assertEquals(new String(text).replace(" ", "").replace("\n", ""), covered.toString());
    }
}
