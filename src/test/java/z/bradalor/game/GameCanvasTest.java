/*
 * Drives private GameCanvas methods and static fields by reflection on one shared canvas to check
 * trigger conditions, effects and dialog set-up. A level file built byte by byte in the test
 * classes' directory is handed to loadLevel. Its parsed triggerConditions and triggerEffects are
 * then compared with the input or run. runEffects works from triggerIndex, effectIndex and the
 * static tables, so each test sets these before calling it.
 */
package z.bradalor.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

import bradalor.audio.ResourceLoader;
import bradalor.sprite.BitmapFont;
import bradalor.sprite.SpriteSet;

import static org.junit.Assert.*;

/** Trigger conditions, effects, the order loadLevel gives conditions and the dialog boxes' set-up. */
public class GameCanvasTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void createCanvas() {
        DeviceFactory.setDevice(new J2SEDevice()); // enough for Canvas's constructor
        // The one canvas is shared by every test; instance fields such as triggerIndex and
        // effectIndex are set on it before each runEffects call.
        canvas = new GameCanvas();
    }

    /**
     * Invokes a private method by name and exact parameter types on the shared canvas; reflection
     * wraps anything the method throws in an InvocationTargetException, which fails the test.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(canvas, args);
    }

    /**
     * Static fields are then read and set with a null target, instance fields with canvas.
     */
    private static Field field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static final Class<?>[] III = { int.class, int.class, int.class };
    // Operators 0 >, 1 <, 2 >=, 3 <=, 4 ==, 5 !=: their results for 1, 2 and 3 against 2
    private static final boolean[][] RESULTS = { { false, false, true }, { true, false, false },
            { false, true, true }, { true, true, false }, { false, true, false }, { true, false, true } };

    @Test
    public void comparePropertyWithEachOperator() throws Exception {
        // operators 0-5 compare with the operand, 6-11 the same with the property it names: here property 5 (= 2)
        field("propertyValues").set(null, new int[] { 0, 0, 0, 0, 0, 2 });
        for (int operator = 0; operator < 12; operator++)
            for (int value = 1; value <= 3; value++) {
                // For example, operator 7 (<) with operand 5 compares the value with
                // propertyValues[5], which is 2, so value 1 gives true, as RESULTS[1] says.
                int operand = operator < 6 ? 2 : 5;
                assertEquals("compareProperty(" + value + ", " + operator + ", " + operand + ")",
                        RESULTS[operator % 6][value - 1], call("compareProperty", III, value, operator, operand));
            }
        // An operator past 11 gives false.
        assertEquals(false, call("compareProperty", III, 3, 12, 2));
    }

    /** Writes a one-room level of the given triggers to the class path and has loadLevel read it. */
    private static void loadLevel(int[][][] conditions, int[][][] effects) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 0, 0, 0, 0, 1, 0, 0, (byte) conditions.length }); // no room names, one room, no NPCs
        for (int t = 0; t < conditions.length; t++) {
            // Each trigger starts with a true flag and then its condition count in one byte.
            out.writeBoolean(true);
            out.writeByte(conditions[t].length);
            for (int[] condition : conditions[t]) {
                out.writeByte(condition[0]);
                // For example, {5, 2, -40} is written as the bytes 5 and 2 and then -40 as a
                // short.
                for (int k = 1; k < condition.length; k++) // bytes, but the last of types 4-7 a short
                    if (condition[0] >= 4 && condition[0] <= 7 && k == condition.length - 1)
                        out.writeShort(condition[k]);
                    else
                        out.writeByte(condition[k]);
            }
            out.writeByte(effects[t].length);
            // For example, {16, 2, 5, 0} writes 2 as a short and 5 and 0 as bytes, and {8, 0, 4,
            // 9} writes 9 as a short.
            for (int[] effect : effects[t]) { // bytes, but 8's operand and the index that 16, 31 and 32 take shorts
                out.writeByte(effect[0]);
                for (int k = 1; k < effect.length; k++)
                    if (effect[0] == 8 && k == 3 || k == 1 && (effect[0] == 16 || effect[0] >= 31))
                        out.writeShort(effect[k]);
                    else
                        out.writeByte(effect[k]);
            }
        }
        // The file goes into the directory the test classes came from, under the name that
        // loadLevel is then given.
        File file = new File(new File(GameCanvasTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "gamecanvastest.d");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes.toByteArray());
        }
        try {
            call("loadLevel", new Class<?>[] { String.class }, file.getName());
        } finally {
            // Deleting in finally leaves no file behind when loadLevel fails.
            file.delete();
        }
    }

    @Test
    public void loadLevelMovesTheInteractiveConditionLast() throws Exception {
        int[][][] conditions = {
                { { 9 }, { 4, 3, 6, 300 }, { 8, 1 } },
                { { 2, 1, 2, 3, 4 }, { 5, 2, -40 } },
                { { 3, 12 }, { 6, 0, 5 } },
                { { 7, 1, 2 }, { 0 } },
                { { 10 }, { 1, 5, 6, 7, 8 }, { 0 } },
                { { 4, 1, 4, 2 }, { 8, 0 } },
                { { 3, 12 }, { 4, 1, 4, 2 }, { 9 } } };
        // Every trigger gets zero effects, so only the conditions are compared.
        loadLevel(conditions, new int[conditions.length][0][]);
        // In these triggers, conditions of types 2, 3, 7, 9 and 10 end up after the others, and
        // each group keeps its order; types 1 and 2 also have their four values multiplied by 14,
        // so 5 becomes 70.
        int[][][] expected = {
                { { 4, 3, 6, 300 }, { 8, 1 }, { 9 } },
                { { 5, 2, -40 }, { 2, 14, 28, 42, 56 } },
                { { 6, 0, 5 }, { 3, 12 } },
                { { 0 }, { 7, 1, 2 } },
                { { 1, 70, 84, 98, 112 }, { 0 }, { 10 } },
                { { 4, 1, 4, 2 }, { 8, 0 } },
                { { 4, 1, 4, 2 }, { 3, 12 }, { 9 } } };
        int[][][] loaded = (int[][][]) field("triggerConditions").get(null);
        assertEquals(expected.length, loaded.length);
        for (int t = 0; t < expected.length; t++) {
            assertEquals("trigger " + t, expected[t].length, loaded[t].length);
            for (int k = 0; k < expected[t].length; k++)
                assertArrayEquals("trigger " + t + " condition " + k, expected[t][k], loaded[t][k]);
        }
    }

    @Test
    public void effect8OperatesOnAProperty() throws Exception {
        // {8, property, operator, operand}: operators 0-4 take the number, 5-9 property 10 (= 3); all start at 17
        int[][] effects = { { 8, 0, 0, 5 }, { 8, 1, 1, 5 }, { 8, 2, 2, 5 }, { 8, 3, 3, 5 }, { 8, 4, 4, 5 },
                { 8, 5, 5, 10 }, { 8, 6, 6, 10 }, { 8, 7, 7, 10 }, { 8, 8, 8, 10 }, { 8, 9, 9, 10 },
                { 8, 11, 1, -20 }, { 8, 11, 3, 2 } };
        // A single trigger with the one condition {0} carries all twelve effects.
        loadLevel(new int[][][] { { { 0 } } }, new int[][][] { effects });
        int[] properties = new int[20];
        Arrays.fill(properties, 17);
        properties[10] = 3;
        field("propertyValues").set(null, properties);
        // Both indexes point at the start of trigger 0, where runEffects begins.
        field("triggerIndex").set(canvas, 0);
        field("effectIndex").set(canvas, 0);
        call("runEffects", new Class<?>[0]);
        // Operators 0 to 4 add, subtract, multiply, divide and set: 17+5=22, 17-5=12, 17*5=85,
        // 17/5=3 and 5. With property 10 (3) the results are 20, 14, 51, 5 and 3. Property 11
        // becomes 17-(-20)=37 and then 37/2=18.
        assertArrayEquals(new int[] { 22, 12, 85, 3, 5, 20, 14, 51, 5, 3, 3, 18 }, Arrays.copyOf(properties, 12));
        // effectIndex ends at 12, so one call ran every effect without stopping.
        assertEquals(effects.length, field("effectIndex").get(canvas));
    }

    @Test
    public void loadLevelReadsTheArgumentsOfEveryEffect() throws Exception {
        // object 2 to frame 5, the camera to tile (3, 4), to object 1 and to NPC 0, a property; then a second trigger
        int[][][] effects = { { { 16, 2, 5, 0 }, { 30, 3, 4 }, { 31, 1 }, { 32, 0 }, { 8, 0, 4, 9 } }, { { 8, 1, 4, 7 } } };
        loadLevel(new int[][][] { { { 0 } }, { { 8, 0 } } }, effects);
        int[][][] loaded = (int[][][]) field("triggerEffects").get(null);
        assertEquals(2, loaded.length);
        for (int t = 0; t < effects.length; t++)
            for (int k = 0; k < effects[t].length; k++)
                assertArrayEquals("trigger " + t + " effect " + k, effects[t][k], loaded[t][k]);
        // The second trigger's condition {8, 0} reads back intact, so the reader consumed every
        // short and byte of the first trigger's effects.
        assertArrayEquals(new int[] { 8, 0 }, ((int[][][]) field("triggerConditions").get(null))[1][0]);
    }

    @Test
    public void effect14ChangesTheStanceAndKeepsTheFacing() throws Exception {
        Actor npc = new Actor();
        field("npcs").set(null, new Actor[] { npc });
        field("triggerEffects").set(null, new int[][][] { { { 14, 0, 1 } } });
        for (byte direction = 0; direction < 4; direction++) {
            npc.setDirection(direction);
            npc.setAnimation((byte) 0, (byte) 1, true); // as loadLevel sets an NPC up
            // The expected frame is the one setAnimation gives for stance 1 in this facing; the
            // NPC is then put back to stance 0 so that effect {14, 0, 1} has something to change.
            byte expected = npc.frameIndex;
            npc.setAnimation((byte) 0, (byte) 0, true);
            field("triggerIndex").set(canvas, 0);
            field("effectIndex").set(canvas, 0);
            call("runEffects", new Class<?>[0]);
            assertEquals("facing " + direction, expected, npc.frameIndex);
        }
    }

    @Test
    public void dialogBoxesWithAShortTitleOrNoListenerOpen() throws Exception {
        BitmapFont font = new BitmapFont(ResourceLoader.get().read("smallfontb.ajo"), 0);
        Constructor<Dialog> dialog = Dialog.class.getDeclaredConstructor(int.class, int.class, char[].class, char[].class,
                BitmapFont.class, GameCanvas.class, byte.class, byte.class, int.class);
        dialog.setAccessible(true);
        // The constructor only has to return without throwing for these texts and listener
        // arguments.
        dialog.newInstance(0, 1, "Yes or no?".toCharArray(), "OK".toCharArray(), font, canvas, (byte) 1, (byte) 0, 3);
        // the player says something to no one: the page opens over him
        GameCanvas.uiSprite = new SpriteSet(ResourceLoader.get().read("ui.ajo"), 0, 1, true, false);
        field("smallFontBold").set(null, font);
        GameCanvas.langStrings = new String[58];
        Arrays.fill(GameCanvas.langStrings, "Bran");
        GameCanvas.langStrings[0] = "Hello";
        GameCanvas.player = new Walker(50, 100);
        call("showTextBox", new Class<?>[] { int.class, int.class, int.class, int.class, int.class }, -100, -1, 0, -1, 0);
        call("nextDialogPage", new Class<?>[0]);
        assertEquals(1, field("dialogLine").get(null));
        assertTrue((Integer) field("dialogHeight").get(null) > 0);
    }
}
