/*
 * Wraps an Android MotionEvent as an event of type "RsEvent" and sorts its action into down, move
 * or up. The target, consumed and handled fields are public, so dispatch code can fill them in.
 */
package app.render;

import android.view.MotionEvent;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;

public class TouchEvent extends Event {

    public TouchEvent(MotionEvent event, long time) {
        super("RsEvent");
        this.event = event;
    }

    private final MotionEvent event;
    public DisplayObject target;
    public boolean consumed = false;
    public boolean handled = false;

    public int getActionType() {
        return event.getAction();
    }

    public MotionEvent getEvent() {
        return event;
    }

    public float getX() {
        return event.getX();
    }

    public float getY() {
        return event.getY();
    }

    public boolean isDownAction() {
        return event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN;
    }

    public boolean isMoveAction() {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    public boolean isUpAction() {
        // ACTION_CANCEL counts as an up, so a cancelled gesture ends the same way as a release.
        return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_POINTER_UP;
    }
}
