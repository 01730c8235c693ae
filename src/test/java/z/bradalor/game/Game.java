package z.bradalor.game;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs the real MIDlet headless in MicroEmulator (one game a JVM) and presses its keys. */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad",
                "target/bradalor.jad", "z.bradalor.game.Mid" });
        waitFor("the language menu", 30000, () -> GameCanvas.gameState == 3 && (Byte) get("menuState") == 3);
    }

    /** Starts the game and answers the first questions: English, sound off; ends on the main menu. */
    static void startToMainMenu() throws Exception {
        start();
        press(FIRE);
        waitFor("the sound question", 5000, () -> GameCanvas.overlay != null);
        press(SOFT_RIGHT);
        waitFor("the main menu", 10000, () -> GameCanvas.gameState == 3 && (Byte) get("menuState") == 0);
    }

    /** Moves the menu cursor to the entry that shows the given string and selects it. */
    static void choose(int item) throws Exception {
        short[] items = (short[]) get("menuItems");
        int position = 0;
        while (items[position] != item)
            position++;
        MenuCursor cursor = (MenuCursor) get("menuCursor");
        for (int k = 0; k < items.length && cursor.selectedIndex != position; k++)
            press(DOWN);
        assertTrue("the cursor reaches entry " + item, cursor.selectedIndex == position);
        press(FIRE);
    }

    static void press(int keyCode) throws InterruptedException {
        Mid.canvas.keyPressed(keyCode);
        Thread.sleep(60);
        Mid.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Holds a key until the condition holds. */
    static void hold(int keyCode, String what, Callable<Boolean> until) throws Exception {
        Mid.canvas.keyPressed(keyCode);
        try {
            waitFor(what, 10000, until);
        } finally {
            Mid.canvas.keyReleased(keyCode);
            Thread.sleep(120);
        }
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** A static field of GameCanvas, private ones too. */
    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int integer(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** What the open dialog box shows. */
    static String dialogText() throws Exception {
        Field field = Dialog.class.getDeclaredField("text");
        field.setAccessible(true);
        return new String((char[]) field.get(GameCanvas.overlay != null ? GameCanvas.overlay : GameCanvas.messageBox));
    }
}
