package bradalor.sprite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import bradalor.audio.ResourceLoader;

import static org.junit.Assert.*;

/** Sprite files as SpriteSet reads them: frame sizes, the animation table and the pixels a frame draws. */
public class SpriteSetTest {
    private static final int BLACK = 0;

    @BeforeClass
    public static void device() throws Exception {
        // MicroEmulator's headless emulator with its default device, as Headless.main sets it up before the MIDlet
        System.setProperty("java.awt.headless", "true");
        // Headless keeps its Common in a private field, so it is reached by reflection.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(new Headless())).initParams(new ArrayList<>(),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Draws on a black 40x40 image and returns its pixels as RGB. */
    private static int[] draw(Consumer<Graphics> drawing) {
        Image image = Image.createImage(40, 40);
        Graphics graphics = image.getGraphics();
        graphics.setColor(BLACK);
        graphics.fillRect(0, 0, 40, 40);
        drawing.accept(graphics);
        int[] rgb = new int[40 * 40];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        // Dropping the alpha byte lets pixels compare against plain RGB values such as BLACK.
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** Asserts the colour inside the rectangle and black on the pixels round it. */
    private static void assertRect(int[] rgb, int colour, int x, int y, int w, int h) {
        // The loop runs one pixel past each edge, so a rectangle drawn too large or shifted fails.
        // The rectangle must lie at least a pixel inside the 40x40 image.
        for (int py = y - 1; py <= y + h; py++)
            for (int px = x - 1; px <= x + w; px++) {
                boolean inside = px >= x && px < x + w && py >= y && py < y + h;
                assertEquals("pixel " + px + "," + py, inside ? colour : BLACK, rgb[py * 40 + px]);
            }
    }

    @Test
    public void uiFileFramesAndAnimation() {
        SpriteSet ui = new SpriteSet(ResourceLoader.get().read("ui.ajo"), 0, 1, true, false);
        assertEquals(13, ui.frameCount); // modules
        assertEquals(26, ui.frameOffsets.length); // 25 frames
        assertEquals(110, ui.widths[21]);
        assertEquals(10, ui.heights[21]);
        assertEquals(4, ui.widths[22]);
        assertEquals(14, ui.heights[22]);
        // one animation: frame 23 for 300 ms, then frame 24 for 300 ms
        assertEquals(1, ui.frameTotal);
        // Animation 0's data starts at byte 0 and the next animation's would start at byte 4. The
        // data is two pairs of frame and duration, with 30 giving 300 ms.
        assertArrayEquals(new short[] { 0, 4 }, ui.pixelStarts);
        assertArrayEquals(new byte[] { 23, 30, 24, 30 }, ui.pixelData);
        // the animation: frame 23 (module 11, 6x6, 0xFFA0) then 24 (module 12, 6x6, white), both at -3,-6
        int[] index = new int[1];
        // Each row gives a time in ms, the expected colour and the expected frame index. At 290 ms
        // frame 23 still shows and at 310 frame 24 does. At 600 the looping animation is back at
        // its start.
        int[][] times = { { 0, 0xFFAA00, 0 }, { 290, 0xFFAA00, 0 }, { 310, 0xFFFFFF, 1 }, { 600, 0xFFAA00, 0 } };
        for (int[] time : times) {
            // Drawn at 20,20 with the offset -3,-6, the 6x6 module covers x 17 to 22 and y 14 to
            // 19.
            assertRect(draw(g -> index[0] = ui.updateAnimation(g, 0, time[0], 20, 20, 0, true)), time[1], 17, 14, 6, 6);
            assertEquals("index at " + time[0] + " ms", time[2], index[0]);
        }
        // not looping: past its end the animation shows its last frame and answers -1
        assertRect(draw(g -> index[0] = ui.updateAnimation(g, 0, 690, 20, 20, 0, false)), 0xFFFFFF, 17, 14, 6, 6);
        assertEquals(-1, index[0]);
    }

    @Test
    public void frameOfTwoModulesSpansBoth() throws Exception {
        // a red 3x2 module at -3,-2 and a blue 2x4 one at 1,1: a frame 6 wide and 7 high
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 0, 0, 0, 0, 0, 2, 0, 3, 2, 0, 2, 4, 1, 2, 4 }); // format 0; module sizes; palette
        out.writeShort(0xFF00);
        out.writeShort(0xF00F);
        out.writeInt(2); // 2 bytes of pixel runs: 6 of colour 0, 8 of colour 1
        out.writeInt(0);
        out.writeInt(1);
        // the runs; one frame of two entries: module 0 at -3,-2 (3 << 5 | 3 << 3 are the offsets' high bits), module 1
        // at 1,1; one animation: frame 0 for 50 ms
        out.write(new byte[] { 0x50, 0x71, 0, 1, 0, 2, 3 << 5 | 3 << 3, 0, -3, -2, 0, 1, 1, 1, 0, 1, 0, 1, 0, 5 });
        SpriteSet set = new SpriteSet(bytes.toByteArray(), 0, 1, true, false);
        // The width runs from -3 to 3 (the blue module's 1 + 2), which is 6. The height runs from
        // -2 to 5 (1 + 4), which is 7.
        assertEquals(6, set.widths[0]);
        assertEquals(7, set.heights[0]);
        int[] rgb = draw(g -> set.drawFrame(g, 0, 20, 20, 0));
        // With the frame's origin at 20,20, red starts at 17,18 and blue at 21,21.
        assertRect(rgb, 0xFF0000, 17, 18, 3, 2);
        assertRect(rgb, 0x0000FF, 21, 21, 2, 4);
        // The origin pixel falls in the gap between the two modules, so nothing covers it.
        assertEquals(BLACK, rgb[20 * 40 + 20]);
    }
}
