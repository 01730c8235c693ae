package bradalor.sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A font whose glyphs are the modules of a SpriteSet file: the module of a character is its Latin-1 code.
 * Anchors are MIDP's; without a vertical one a single line stands on y, as on a baseline.
 */
public final class BitmapFont {
    private static final int LINE_SPACING = 2;
    private static final int LETTER_SPACING = 1;

    private SpriteSet glyphs;
    private short[] glyphWidths;
    private int height;

    public BitmapFont(byte[] ajo, int palette) {
        glyphs = new SpriteSet(ajo, palette, 1, true, false);
        // the module sizes follow the 4 header bytes and the module count, three bytes a module (see SpriteSet.readOffsets)
        int count = ((ajo[4] & 0xFF) << 8) | (ajo[5] & 0xFF);
        glyphWidths = new short[count];
        for (int i = 0; i < count; i++) {
            int pos = 6 + i * 3;
            glyphWidths[i] = (short) (((ajo[pos] >> 4 & 0xF) << 8) | (ajo[pos + 1] & 0xFF));
            int glyphHeight = ((ajo[pos] & 0xF) << 8) | (ajo[pos + 2] & 0xFF);
            if (glyphHeight > height)
                height = glyphHeight;
        }
    }

    public final int getHeight() {
        return height;
    }

    public final int getLineSpacing() {
        return LINE_SPACING;
    }

    private int glyph(char c) {
        return c < glyphWidths.length ? c : '?';
    }

    private int charsWidth(char[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++)
            width += glyphWidths[glyph(text[i])] + LETTER_SPACING;
        return width > 0 ? width - LETTER_SPACING : 0;
    }

    public final int stringWidth(char[] text) {
        return charsWidth(text, 0, text.length);
    }

    /** Splits the text into lines {start, end} that fit the width, at spaces and at '\n'. */
    public final short[][] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ')
                    lastSpace = end;
                if (charsWidth(text, start, end + 1) > width && end > start) {
                    if (lastSpace > start)
                        end = lastSpace;
                    break;
                }
                end++;
            }
            lines.addElement(new short[] { (short) start, (short) end });
            if (end >= text.length)
                break;
            // skip the space or line break that ended the line
            start = text[end] == ' ' || text[end] == '\n' ? end + 1 : end;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public final void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        drawText(g, text.toCharArray(), x, y, w, h, anchor);
    }

    /** Wraps the text inside the box and places the block by the anchor. */
    public final void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrap(text, w);
        int blockHeight = lines.length * (height + LINE_SPACING) - LINE_SPACING;
        if ((anchor & Graphics.VCENTER) != 0)
            y += (h - blockHeight) / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y += h - blockHeight;
        drawWrapped(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int width = stringWidth(chars);
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if ((anchor & Graphics.TOP) == 0)
            y -= height;
        drawChars(g, chars, 0, chars.length, x, y);
    }

    /** Draws count lines from firstLine, one under the other, aligned inside the width by the anchor. */
    public final void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor,
                                  int firstLine, int count) {
        for (int i = firstLine < 0 ? 0 : firstLine; i < firstLine + count && i < lines.length; i++) {
            int lineX = x;
            int lineWidth = charsWidth(text, lines[i][0], lines[i][1]);
            if ((anchor & Graphics.HCENTER) != 0)
                lineX += (w - lineWidth) / 2;
            else if ((anchor & Graphics.RIGHT) != 0)
                lineX += w - lineWidth;
            drawChars(g, text, lines[i][0], lines[i][1], lineX, y);
            y += height + LINE_SPACING;
        }
    }

    private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            int c = glyph(text[i]);
            glyphs.drawTile(g, c, x, y, 0);
            x += glyphWidths[c] + LETTER_SPACING;
        }
    }
}
