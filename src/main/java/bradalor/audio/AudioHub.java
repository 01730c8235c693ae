/*
 * Holds one lazily built MidiPlayer shared across the program, plus a global volume byte starting
 * at 15; if building the player throws, getInstance returns null and tries again on the next call.
 */
package bradalor.audio;

import javax.microedition.media.Manager;

public final class AudioHub {

    public static byte volume = 15;

    private AudioHub() {
        Manager.getSupportedContentTypes(null);
    }

    private static MidiPlayer instance;

    public static MidiPlayer getInstance() {
        if (instance == null) {
            try {
                instance = new MidiPlayer();
            } catch (Exception e) {
            }
        }
        return instance;
    }

    /** Lets the player go; MidiPlayer.stop() has already run. */
    public static void shutdown() {
        instance = null;
    }

}
