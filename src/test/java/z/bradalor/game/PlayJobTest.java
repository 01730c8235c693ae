/*
 * Plays a new game from the main menu to the win, with each test picking up exactly where the one
 * before stopped, so the tests depend on their names' a_ to i_ order and on one shared game run.
 * Each test drives the game with key presses and holds from Game, then reads the game's fields by
 * name to check the result. The run goes through the Elder, the gesture minigame, the pause menu,
 * the chest and its key, and the door to the second room, where the game saves. It then continues
 * that save from the main menu and ends by speaking to the King.
 */
package z.bradalor.game;

import java.io.DataInputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static z.bradalor.game.Game.*;

/** A new game played through the level, in order, on one game run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobTest {

    @BeforeClass
    public static void newGame() throws Exception {
        // The game is left at the main menu here, so choose(6) picks the first main-menu item,
        // whose text is langStrings[6] (PLAY in English).
        startToMainMenu();
        choose(6);
        // Waiting for transitionKind 0 as well as walking lets the room's entry transition finish
        // before the first test reads positions.
        waitFor("the first room", 10000, () -> walking() && integer("transitionKind") == 0);
    }

    private static int x() {
        return GameCanvas.player.getPixelX();
    }

    private static int y() {
        return GameCanvas.player.getPixelY();
    }

    @Test
    public void a_walkingScrollsTheMapAndStopsAtWalls() throws Exception {
        // The new game's start position, which a_ also uses as the reference for the wall to its
        // left.
        assertEquals(49, x());
        assertEquals(147, y());
        // One second of LEFT reaches the wall, and a further 300 ms that leaves x unchanged proves
        // that the walker has stopped.
        holdFor(LEFT, 1000);
        int stopped = x();
        holdFor(LEFT, 300);
        assertEquals(stopped, x());
        // The foot box reaches 5 pixels left of x, and 14 is the right edge of tile column 0, so
        // the box must not start before 14.
        assertTrue("the foot box stays out of the wall", stopped - 5 >= 14);
        // The camera only scrolls once the player walks far enough down, so a cameraY above 0
        // shows that the map followed the player.
        hold(DOWN, "the camera to scroll down", () -> y() >= 175);
        assertTrue(MapView.cameraY > 0);
    }

    @Test
    public void b_actionWheelOpensTurnsAndCloses() throws Exception {
        press(FIRE);
        waitFor("the wheel", 3000, () -> integer("subState") == 2 && integer("actionMenuState") == 2);
        int first = integer("actionIndex");
        press(RIGHT);
        // The wheel holds four actions and RIGHT steps the index down by one, wrapping round: from
        // 0 it turns to 3.
        waitFor("the wheel to turn", 3000, () -> integer("actionIndex") == (first + 3) % 4);
        press(LEFT);
        waitFor("the wheel to turn back", 3000, () -> integer("actionIndex") == first);
        press(SOFT_RIGHT);
        waitFor("the wheel to close", 5000, Game::walking);
    }

    @Test
    public void c_speakingToTheElderRunsHisTrigger() throws Exception {
        // These hold targets bring the player next to the Elder, where the wheel's first action,
        // index 0, is speaking.
        hold(UP, "the Elder's row", () -> y() <= 150);
        hold(RIGHT, "the Elder", () -> x() >= 72);
        press(FIRE);
        waitFor("the wheel", 3000, () -> integer("actionMenuState") == 2);
        assertEquals(0, integer("actionIndex"));
        press(FIRE);
        List<String> texts = playThrough(Game::walking);
        // Each entry that playThrough collects is the speaker's name, ": ", the text and "#" with
        // the page number, so the first page is the Elder's (langStrings[58]) and the last is the
        // player's (langStrings[57]).
        assertTrue(texts.get(0).startsWith(GameCanvas.langStrings[58] + ": "));
        assertTrue(texts.get(0).endsWith("#1"));
        assertTrue("the Elder's words take two pages", texts.get(1).endsWith("#2"));
        assertTrue(texts.get(texts.size() - 1).startsWith(GameCanvas.langStrings[57] + ": "));
        // The Elder's trigger advances the objective to 2, sets the first property to 1, disables
        // itself and enables the next trigger.
        assertEquals(2, integer("objectiveIndex"));
        assertEquals(1, ((int[]) get("propertyValues"))[0]);
        boolean[] enabled = (boolean[]) get("triggerEnabled");
        assertFalse(enabled[0]);
        assertTrue(enabled[1]);
    }

    /** Opens the wheel, picks the gesture (turning to it first) and starts the swing. */
    private static void startSwing(boolean turn) throws Exception {
        press(FIRE);
        waitFor("the wheel", 3000, () -> integer("actionMenuState") == 2);
        if (turn) {
            press(RIGHT);
            waitFor("the gesture", 3000, () -> integer("actionIndex") == 3);
        }
        press(FIRE);
        waitFor("the minigame", 3000, () -> integer("subState") == 1);
        press(FIRE);
        waitFor("the swing", 3000, () -> GameCanvas.minigameState == 1);
        Thread.sleep(100); // a tick in the swing, so that swingX is no longer the screen position of the choice
    }

    @Test
    public void d_gestureMinigameMissesThenHits() throws Exception {
        String[] levelTexts = (String[]) get("levelStrings");
        startSwing(true);
        // Pressing while the marker is more than 40 pixels from the middle gives the miss reply,
        // langStrings[130].
        waitFor("the marker off the middle", 3000, () -> Math.abs(integer("swingX")) > 40);
        press(FIRE);
        List<String> missed = playThrough(Game::walking);
        // After the miss, the wheel is left on the gesture, so the next tries call
        // startSwing(false) and skip the turn.
        assertEquals(GameCanvas.langStrings[57] + ": " + GameCanvas.langStrings[130] + "#1", missed.get(0));
        List<String> answer = null;
        // Hitting depends on when the press lands against the moving marker, so up to three swings
        // are tried, each timed to press within 10 pixels of the middle after the marker has been
        // more than 20 away. The loop stops at the first reply that is not the miss text.
        for (int attempt = 0; attempt < 3 && answer == null; attempt++) {
            startSwing(false);
            waitFor("the marker away", 3000, () -> Math.abs(integer("swingX")) > 20);
            waitFor("the marker in the middle", 3000, () -> Math.abs(integer("swingX")) <= 10);
            press(FIRE);
            List<String> texts = playThrough(Game::walking);
            if (!texts.get(0).endsWith(GameCanvas.langStrings[130] + "#1"))
                answer = texts;
        }
        assertNotNull("a gesture hit", answer);
        String said = answer.get(0);
        assertTrue(said, said.startsWith(GameCanvas.langStrings[58] + ": "));
        String text = said.substring(said.indexOf(": ") + 2, said.lastIndexOf('#'));
        // A hit answers with one of level strings 5, 6 or 7.
        assertTrue(text, text.equals(levelTexts[5]) || text.equals(levelTexts[6]) || text.equals(levelTexts[7]));
    }

    @Test
    public void e_pauseMenuShowsObjectiveAndInventorySetsSoundAndResumes() throws Exception {
        press(SOFT_RIGHT);
        // SOFT_RIGHT while walking opens the pause menu: gameState 5 with menuState 8.
        waitFor("the pause menu", 3000, () -> GameCanvas.gameState == 5 && integer("menuState") == 8);
        choose(30);
        waitFor("the objective", 3000, () -> GameCanvas.overlay != null);
        assertEquals(((String[]) get("levelStrings"))[2].toUpperCase(), dialogText());
        press(SOFT_RIGHT);
        waitFor("the pause menu", 3000, () -> GameCanvas.overlay == null);
        choose(31);
        waitFor("the inventory", 3000, () -> GameCanvas.overlay != null);
        assertEquals(GameCanvas.langStrings[49].toUpperCase(), dialogText());
        press(SOFT_RIGHT);
        waitFor("the pause menu", 3000, () -> GameCanvas.overlay == null && integer("menuState") == 8);
        // Items 16 and then 18 switch sound on, and the menu stays at the pause menu, state 8.
        choose(16);
        choose(18);
        assertTrue(Mid.soundEnabled);
        assertEquals(8, integer("menuState"));
        choose(29);
        waitFor("the game", 3000, Game::walking);
    }

    @Test
    public void f_usingTheChestGivesTheKey() throws Exception {
        hold(DOWN, "the gap's row", () -> y() >= 175);
        // The walk right is stopped as soon as subState leaves 0, which is when the level's hint,
        // level string 8, starts on the way to the chest.
        hold(RIGHT, "the hint on the way", () -> integer("subState") != 0);
        List<String> hint = playThrough(Game::walking);
        assertEquals(GameCanvas.langStrings[57] + ": " + ((String[]) get("levelStrings"))[8] + "#1", hint.get(0));
        hold(RIGHT, "the chest's column", () -> x() >= 200);
        hold(DOWN, "the chest", () -> y() >= 186);
        press(FIRE);
        waitFor("the wheel", 3000, () -> integer("actionMenuState") == 2);
        // At the chest the wheel opens on index 1, the use action.
        assertEquals(1, integer("actionIndex"));
        press(FIRE);
        playThrough(Game::walking);
        // Using the chest gives item 0, the key, hides the chest's world object and advances the
        // objective to 3.
        assertTrue(((boolean[]) get("itemOwned"))[0]);
        assertFalse(((Sprite[]) get("worldObjects"))[0].isVisible());
        assertEquals(3, integer("objectiveIndex"));
    }

    @Test
    public void g_theKeyOpensTheDoorToTheSecondRoomWhichIsSaved() throws Exception {
        hold(UP, "the gap's row", () -> y() <= 178);
        hold(LEFT, "the door's column", () -> x() <= 147);
        hold(UP, "the door", () -> y() <= 40);
        press(FIRE);
        waitFor("the wheel", 3000, () -> integer("actionMenuState") == 2);
        // Each LEFT starts a turn, and the loop waits until actionTurningLeft clears before it
        // reads the index again, so that no press lands mid-turn on the way to index 2.
        while (integer("actionIndex") != 2) {
            press(LEFT);
            waitFor("the wheel to stop", 3000, () -> !(Boolean) get("actionTurningLeft"));
        }
        press(FIRE);
        // The door's action opens the inventory (menuState 15), where item 76 uses the key.
        waitFor("the inventory", 3000, () -> integer("menuState") == 15);
        choose(76);
        // The wait ends only once room 1 is loaded and its transition is over, so the room's map
        // and the player's spawn can be read.
        playThrough(() -> walking() && (Byte) get("loadedRoomId") == 1 && integer("transitionKind") == 0);
        assertFalse(((boolean[]) get("itemOwned"))[0]);
        assertEquals(10, GameCanvas.tileMap.getWidth());
        assertEquals(77, x());
        assertEquals(91, y());
        // The door saves the game: the record "gd", read decrypted through Mid, begins with true
        // and room 1.
        DataInputStream save = Mid.openRecordStoreInput("gd");
        assertTrue(save.readBoolean());
        assertEquals(1, save.readByte());
    }

    @Test
    public void h_continueRestoresTheRoomAndPosition() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause menu", 3000, () -> integer("menuState") == 8);
        // Item 32 asks a question, and SOFT_LEFT confirms it, which returns to the main menu
        // (gameState 3, menuState 0).
        choose(32);
        waitFor("the question", 3000, () -> GameCanvas.overlay != null);
        press(SOFT_LEFT);
        waitFor("the main menu", 10000, () -> GameCanvas.gameState == 3 && integer("menuState") == 0);
        // With a save present, PLAY opens menuState 1, where item 13 continues the saved game.
        choose(6);
        waitFor("continue or new game", 3000, () -> integer("menuState") == 1);
        choose(13);
        waitFor("the second room", 10000, () -> walking() && integer("transitionKind") == 0);
        assertEquals(1, integer("loadedRoomId"));
        assertEquals(77, x());
        assertEquals(91, y());
        // The first property, 1 after the Elder, now reads 2 after the continue.
        assertEquals(2, ((int[]) get("propertyValues"))[0]);
    }

    @Test
    public void i_speakingToTheKingWinsAndDeletesTheSave() throws Exception {
        hold(UP, "the King", () -> y() <= 56);
        press(FIRE);
        waitFor("the wheel", 3000, () -> integer("actionMenuState") == 2);
        assertEquals(0, integer("actionIndex"));
        press(FIRE);
        // Winning returns to the main menu, and the record "gd" is gone, so opening it returns
        // null.
        List<String> texts = playThrough(() -> GameCanvas.gameState == 3 && integer("menuState") == 0);
        assertTrue(texts.get(0).startsWith(GameCanvas.langStrings[59] + ": "));
        assertNull(Mid.openRecordStoreInput("gd"));
    }
}
