/*
 * Starts the game and goes through its first screens and the main menu on one run, with tests that
 * rely on their a_ to e_ order. The language is picked and saved in the "ud" record, the sound
 * question is answered, then the options change sound and language. Help, about, the link question
 * and exit are opened or answered in turn, and the last test ends the MIDlet.
 */
package z.bradalor.game;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static z.bradalor.game.Game.*;

/** The start and the main menu, on one game run in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void a_languageChoiceIsKeptThenSoundQuestionThenTitleAndMainMenu() throws Exception {
        // DOWN moves to the second language and FIRE picks it: language 1, where langStrings[6]
        // reads JOUER.
        press(DOWN);
        press(FIRE);
        waitFor("the sound question", 5000, () -> GameCanvas.overlay != null);
        assertEquals(1, Mid.language);
        DataInputStream record = Mid.openRecordStoreInput("ud");
        // The "ud" record starts with the chosen language as an int.
        assertEquals(1, record.readInt());
        assertEquals("JOUER", GameCanvas.langStrings[6]);
        press(SOFT_LEFT);
        waitFor("the title", 5000, () -> GameCanvas.gameState == 1);
        // The title comes first (gameState 1), then the main menu (gameState 3, menuState 0).
        waitFor("the main menu", 10000, () -> GameCanvas.gameState == 3 && (Byte) get("menuState") == 0);
        assertTrue(Mid.soundEnabled);
        assertArrayEquals(new short[] { 6, 7, 8, 9, 10, 11 }, GameCanvas.menuItemTables[0]);
    }

    @Test
    public void b_optionsTurnSoundOffAndChangeTheLanguage() throws Exception {
        // Options (7), then sound (16), then 19 turn sound off, and the menu is back at the
        // options, state 2.
        choose(7);
        choose(16);
        choose(19);
        assertFalse(Mid.soundEnabled);
        assertEquals(2, integer("menuState"));
        // Item 17 opens the languages, and 0 chooses English, which is stored in "ud" as well.
        choose(17);
        choose(0);
        assertEquals(0, Mid.language);
        assertEquals("PLAY", GameCanvas.langStrings[6]);
        assertEquals(0, Mid.openRecordStoreInput("ud").readInt());
        press(SOFT_RIGHT);
        assertEquals(0, integer("menuState"));
    }

    @Test
    public void c_helpScrollsAndAboutShowsTheVersion() throws Exception {
        choose(9);
        waitFor("the help", 2000, () -> GameCanvas.overlay != null);
        assertEquals(GameCanvas.langStrings[24] + GameCanvas.langStrings[26], dialogText());
        // DOWN must raise the help dialog's scroll offset.
        int before = dialogInt("scrollOffset");
        press(DOWN);
        assertTrue(dialogInt("scrollOffset") > before);
        press(SOFT_RIGHT);
        waitFor("the main menu", 2000, () -> GameCanvas.overlay == null);
        choose(10);
        waitFor("the about box", 2000, () -> GameCanvas.overlay != null);
        assertTrue(dialogText().startsWith("BRADALOR\nV 1.0.0\n"));
        press(SOFT_RIGHT);
        waitFor("the main menu", 2000, () -> GameCanvas.overlay == null);
    }

    @Test
    public void d_moreGamesAsksBeforeOpeningTheLink() throws Exception {
        assertTrue(Mid.gmgEnabled);
        assertEquals("http://localhost/games", Mid.gmgUrl);
        choose(8);
        waitFor("the question", 2000, () -> GameCanvas.overlay != null);
        assertEquals(GameCanvas.langStrings[38], dialogText());
        // SOFT_RIGHT declines the question, so the link is not opened and the main menu returns.
        press(SOFT_RIGHT);
        waitFor("the main menu", 2000, () -> GameCanvas.overlay == null && integer("menuState") == 0);
    }

    @Test
    public void e_exitAsksThenTheMidletEnds() throws Exception {
        choose(11);
        waitFor("the question", 2000, () -> GameCanvas.overlay != null);
        assertEquals(GameCanvas.langStrings[40], dialogText());
        press(SOFT_LEFT);
        // Confirming exit ends the MIDlet, after which MIDletBridge no longer reports a Mid as the
        // current one.
        waitFor("the MIDlet to end", 5000, () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Mid));
        assertFalse(GameCanvas.running);
    }

    /**
     * Reads an int field of the Dialog shown as the overlay: getDeclaredField finds the field
     * whatever its access, and setAccessible allows reading it even if it is private.
     */
    private static int dialogInt(String name) throws Exception {
        java.lang.reflect.Field field = Dialog.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(GameCanvas.overlay);
    }
}
