package app.scene;

import android.app.Activity;

import rs.lib.mp.event.Signal;

/**
 * Base screen controller. Creates screen holders and attaches to a screen host.
 */
public abstract class ScreenController {
    /**
     * State changes are published as integers.
     */
    private final Signal<Integer> stateSignal = new Signal<>();

    public ScreenController() {
    }

    public final Signal<Integer> getStateSignal() {
        return stateSignal;
    }

    public abstract void attach(ScreenHost host, int page, Activity activity, int flags);

    public abstract void detach();

    public abstract ScreenHolder createHolder();

    public abstract void init();

    public abstract void dispose();
}
