package app.render;

import android.view.KeyEvent;

import rs.lib.mp.event.Event;

/**
 * Wraps an Android key event as an engine event.
 */
public class KeyEventWrapper extends Event {
    private final KeyEvent keyEvent;
    /**
     * Set by a handler once it has consumed the key.
     */
    public boolean handled = false;

    public KeyEventWrapper(KeyEvent event, long timeStamp) {
        super("RsKeyEvent");
        this.keyEvent = event;
    }

    public KeyEvent getKeyEvent() {
        return this.keyEvent;
    }
}
