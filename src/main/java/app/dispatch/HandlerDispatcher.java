/*
 * Dispatches lambdas to the thread of an Android Handler, with the creating thread as the bound
 * thread. queue and queueDelayed wrap each lambda in a Runnable, record it in pendingRunnables and
 * post it, so removeCallbacks can look the Runnable up and withdraw it from the handler. post
 * forwards RsRunnables without recording them, so they cannot be removed that way.
 */
package app.dispatch;

import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.RsRunnable;
import rs.lib.mp.event.Signal;

public final class HandlerDispatcher extends ThreadBoundDispatcher {

    /**
     * Holds one Runnable per lambda. Queueing the same lambda again replaces the entry, so
     * removeCallbacks cancels only the latest post. Synchronized, as other threads queue too.
     */
    private final Map<Function0<Unit>, Runnable> pendingRunnables;
    private final Handler handler;
    private final rs.lib.mp.thread.Scheduler scheduler;

    public HandlerDispatcher(Handler myHandler) {
        super();

        handler = myHandler;
        pendingRunnables = Collections.synchronizedMap(new HashMap<Function0<Unit>, Runnable>());
        scheduler = new rs.lib.mp.thread.Scheduler(this);
    }

    @Override
    public Signal<?> getOnQueueProcessed() {
        // No queue-processed signal exists here; callers receive null.
        return null;
    }

    @Override
    public rs.lib.mp.thread.Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void removeCallbacks(Function0<Unit> lambda) {
        Runnable runnable = pendingRunnables.remove(lambda);
        // No entry means the lambda already ran, was removed, or was never queued.
        if(runnable==null) return;

        handler.removeCallbacks(runnable);
    }

    @Override
    public void post(RsRunnable runnable) {
        RunnableWrapper r = new RunnableWrapper(runnable);
        handler.post(r);
    }

    @Override
    public void runOrQueue(Function0<Unit> lambda) {
        // On the bound thread, or once initialized, the lambda runs at once instead of being
        // posted.
        if (isValidThread()) {
            lambda.invoke();
            return;
        }

        queue(lambda);
    }

    @Override
    public void queue(Function0<Unit> lambda) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                lambda.invoke();
                // Unlike queueDelayed, the entry is dropped only after the lambda has run.
                pendingRunnables.remove(lambda);
            }
        };
        pendingRunnables.put(lambda, runnable);
        handler.post(runnable);
    }

    @Override
    public void queueDelayed(Function0<Unit> lambda, long delay) {
        // The entry is dropped before the lambda runs, so a lambda that queues itself again can
        // still be removed.
        LambdaRunnable runnable = new LambdaRunnable(() -> {
            pendingRunnables.remove(lambda);
            return lambda.invoke();
        });
        pendingRunnables.put(lambda, runnable);
        // Handler.postDelayed takes the delay in milliseconds.
        handler.postDelayed(runnable, delay);
    }

}
