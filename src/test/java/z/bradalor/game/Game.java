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
        // With "--rms memory" the record stores live in memory, so every run starts without a
        // save. The jad must already exist under target.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad",
                "target/bradalor.jad", "z.bradalor.game.Mid" });
        // The language menu is the first screen the game waits on.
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
        // If no entry shows the string, this runs past the end of the array and throws.
        while (items[position] != item)
            position++;
        MenuCursor cursor = (MenuCursor) get("menuCursor");
        // The cursor wraps around, so pressing down reaches any position within items.length
        // presses.
        for (int k = 0; k < items.length && cursor.selectedIndex != position; k++)
            press(DOWN);
        assertTrue("the cursor reaches entry " + item, cursor.selectedIndex == position);
        press(FIRE);
    }

    static void press(int keyCode) throws InterruptedException {
        Mid.canvas.keyPressed(keyCode);
        // The pauses let the game's own thread see the key go down and then up before the next
        // press.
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
            // The condition is checked before sleeping, so one that already holds returns without
            // waiting.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Holds a key for a while. */
    static void holdFor(int keyCode, long millis) throws InterruptedException {
        Mid.canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        Mid.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Once a trigger has fired: presses fire whenever the game waits on the player, until done; returns the texts shown. */
    static java.util.List<String> playThrough(Callable<Boolean> done) throws Exception {
        // The trigger may already have run to its end, so done holding counts as well.
        waitFor("the trigger", 3000, () -> integer("subState") != 0 || done.call());
        java.util.List<String> texts = new java.util.ArrayList<String>();
        long end = System.currentTimeMillis() + 30000;
        // done must hold twice, apart: the game passes through a walking state between a minigame and its trigger
        while (!done.call() || !settled(done)) {
            assertTrue("timed out playing the effects through", System.currentTimeMillis() < end);
            boolean page = (Boolean) get("textActive") && integer("textState") == 4;
            int effect = integer("currentEffectType");
            if (page)
                texts.add(new String((char[]) get("textChars")) + "#" + integer("dialogLine"));
            // Fire turns a fully shown text page, and it moves on effects 6 and 26 while they
            // block.
            if (page || (Boolean) get("effectBlocking") && (effect == 6 || effect == 26))
                press(FIRE);
            Thread.sleep(20);
        }
        return texts;
    }

    private static boolean settled(Callable<Boolean> done) throws Exception {
        Thread.sleep(250);
        return done.call();
    }

    static boolean walking() throws Exception {
        return GameCanvas.gameState == 4 && integer("subState") == 0 && !(Boolean) get("textActive") && !(Boolean) get("loading");
    }

    /** A static field of GameCanvas, private ones too. */
    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int integer(String name) throws Exception {
        // Reading through Number lets byte, short and int fields read alike.
        return ((Number) get(name)).intValue();
    }

    /** What the open dialog box shows. */
    static String dialogText() throws Exception {
        Field field = Dialog.class.getDeclaredField("text");
        field.setAccessible(true);
        // An open overlay takes precedence over the message box.
        return new String((char[]) field.get(GameCanvas.overlay != null ? GameCanvas.overlay : GameCanvas.messageBox));
    }
}
