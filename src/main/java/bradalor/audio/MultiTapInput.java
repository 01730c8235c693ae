package bradalor.audio;

import java.util.Vector;

import z.bradalor.game.GameCanvas;
import z.bradalor.game.Mid;

/**
 * Key queue between the canvas thread (keyPressed/keyReleased) and its readers.
 * Number keys, '*' and '#' come out as the last character of their group in the key table;
 * other keys through Mid.keyToChar.
 */
public final class MultiTapInput {

    private final String[] keyGroups;
    private final Vector events = new Vector();
    public volatile boolean hasEvent = false;
    // 0 pressed, 1 released; the readers set it to -100 once consumed
    public int eventType = -100;

    public MultiTapInput(final String keyTable) {
        this.keyGroups = GameCanvas.split(keyTable, '^');
    }

    public final void keyPressed(final int keyCode) {
        queue(keyCode, 0);
    }

    public final void keyReleased(final int keyCode) {
        queue(keyCode, 1);
    }

    private synchronized void queue(final int keyCode, final int type) {
        int group = -1;
        if (keyCode >= '0' && keyCode <= '9') {
            group = keyCode - '0';
        } else if (keyCode == '*') {
            group = 10;
        } else if (keyCode == '#') {
            group = 11;
        }
        final char key = group >= 0 ? keyGroups[group].charAt(keyGroups[group].length() - 1) : Mid.keyToChar(keyCode);
        this.events.addElement(new int[] { key, type });
        this.hasEvent = true;
    }

    /** Takes the oldest event: returns its key and sets eventType. */
    public final synchronized char nextKey() {
        if (this.events.isEmpty()) {
            return 8;
        }
        final int[] event = (int[]) this.events.elementAt(0);
        this.events.removeElementAt(0);
        this.eventType = event[1];
        this.hasEvent = !this.events.isEmpty();
        return (char) event[0];
    }

    public final synchronized void reset() {
        this.events.removeAllElements();
        this.hasEvent = false;
    }
}
