/*
 * Checks that MidiPlayer keeps its player when the same track is asked for again, and that for
 * another track it puts a new player in place and leaves the old one closed.
 */
package bradalor.audio;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/** The music as GameCanvas.playMusic starts it: the same track goes on, another one takes the player's place. */
public class MidiPlayerTest {

    /**
     * Reads MidiPlayer's private static player field by reflection, so the test can compare player
     * instances across play calls.
     */
    private static Player player() throws Exception {
        Field field = MidiPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    @Test
    public void playingAnotherTrackReplacesThePlayer() throws Exception {
        MidiPlayer music = AudioHub.getInstance();
        music.play(0, true);
        Player menu = player();
        assertNotNull(menu);
        music.play(0, true);
        assertSame(menu, player());
        music.play(1, true);
        assertNotSame("the minigame's track", menu, player());
        assertEquals(Player.CLOSED, menu.getState());
        MidiPlayer.stop();
    }
}
