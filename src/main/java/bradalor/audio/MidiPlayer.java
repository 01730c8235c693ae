/*
 * Reads every listed MIDI file into memory when built, then plays one of them by index through a
 * single player kept in static fields, which all instances and the static stop share. Asking for
 * the track already loaded only restarts it if it is not running. Any other track closes the
 * current player and builds a new one from the stored bytes.
 */
package bradalor.audio;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

    private static Player player = null;
    private static int playing = -1;

    private byte[][] tracks;
    private String[] trackNames;
    private ByteArrayInputStream stream = null;

    /**
     * Array order sets the index that play and findTrack use: findTrack("objective.mid") returns
     * 2, and an unknown name returns -1.
     */
    private static String[] trackFiles = {
            "menu.mid",
            "minigame.mid",
            "objective.mid",
            "final.mid"
    };

    public MidiPlayer() {
        this.trackNames = trackFiles;
        this.tracks = new byte[this.trackNames.length][];
        for (int i = 0; i < this.tracks.length; i++)
            this.tracks[i] = ResourceLoader.get().read(trackFiles[i]);
    }

    public final void play(final int index, final boolean loop) {

        // Out-of-range indices are ignored, and any current track keeps playing.
        if (index < 0 || index >= this.tracks.length) {
            return;
        }

        try {
            if (player != null && index == playing) {
                if (player.getState() != Player.STARTED) player.start();
                return;
            }
        } catch (Exception e) {
        }

        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }

            this.stream = new ByteArrayInputStream(this.tracks[index]);

            player = Manager.createPlayer(this.stream, "audio/midi");
            playing = index;

            // A new player that is UNREALIZED is realized and then prefetched; one already
            // REALIZED only needs prefetching before it starts.
            switch (player.getState()) {
                case Player.REALIZED:
                    player.prefetch();
                    break;
                case Player.UNREALIZED:
                    player.realize();
                    player.prefetch();
                    break;
            }
            player.setMediaTime(0L);
            // A loop count of -1 repeats the track without end; otherwise it plays once.
            if (loop)
                player.setLoopCount(-1);
            player.start();
            this.stream = null;
        } catch (Exception e) {
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
            player.close();
            player = null;
        }
    }

    public static byte findTrack(String name) {
        for (byte i = 0; i < MidiPlayer.trackFiles.length; ++i) {
            if (name.equals(MidiPlayer.trackFiles[i]))
                return i;
        }
        return -1;
    }
}
