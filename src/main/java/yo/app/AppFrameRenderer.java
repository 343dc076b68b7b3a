package yo.app;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.dispatch.FrameRenderer;
import rs.lib.mp.RsRunnable;

/**
 * The GL thread's controller: work queued from any thread becomes due at the start of the next
 * frame, and each frame runs the work that is due, in due-time order. Frames are never skipped.
 */
public class AppFrameRenderer extends FrameRenderer {
    /** Queued since the last frame, from any thread. */
    private final ArrayList<Function0<Unit>> queued = new ArrayList<>();

    @Override
    public void queue(Function0<Unit> lambda) {
        // The lock is needed because queue is called from any thread while the GL thread drains
        // the list.
        synchronized (queued) {
            queued.add(lambda);
        }
    }

    @Override
    public void post(RsRunnable runnable) {
        queue(() -> {
            runnable.run();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void removeCallbacks(Function0<Unit> lambda) {
        synchronized (queued) {
            // Removes every queued copy here, then anything already handed on to the delayed
            // queue.
            while (queued.remove(lambda)) {
            }
        }
        super.removeCallbacks(lambda);
    }

    @Override
    public boolean shouldSkipFrame() {
        ArrayList<Function0<Unit>> due;
        synchronized (queued) {
            // The list is copied and cleared under the lock and run outside it. Work queued while
            // this frame runs waits for the next frame, and no lock is held while it runs.
            due = new ArrayList<>(queued);
            queued.clear();
        }
        for (Function0<Unit> lambda : due) {
            // A delay of 0 makes the work due now, so runDueCallbacks runs it in this frame, after
            // earlier due work.
            queueDelayed(lambda, 0);
        }
        runDueCallbacks();
        // Frames are never skipped.
        return false;
    }

    @Override
    public void onFrameDrawn() {
    }

    @Override
    public void prepareNextFrame() {
    }
}
