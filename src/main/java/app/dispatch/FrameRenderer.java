/*
 * Runs lambdas on a render thread from its own delay queue instead of a message loop. queueDelayed
 * inserts each lambda with its wall-clock due time into two parallel lists kept sorted by that
 * time. runDueCallbacks, called on the bound thread, pops and invokes every entry already due,
 * then dispatches the queue-processed signal. The constructor registers the dispatcher with
 * Threads under its creating thread. dispose unregisters it and nulls both lists, after which
 * queueDelayed and removeCallbacks return without doing anything.
 */
package app.dispatch;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.Log;
import rs.lib.mp.event.Signal;
import rs.lib.mp.Threads;

public abstract class FrameRenderer extends ThreadBoundDispatcher {

    private final rs.lib.mp.thread.Scheduler scheduler = new rs.lib.mp.thread.Scheduler(this);
    private final Signal<?> emptySignal = new Signal<>();
    /**
     * Index i here and index i in myEventTimeQueue describe the same entry, so every insert and
     * removal touches both lists at the same index.
     */
    private ArrayList<Function0<Unit>> myEventRunnableQueue = new ArrayList<>();
    private ArrayList<Long> myEventTimeQueue = new ArrayList<>();

    public FrameRenderer() {
        Threads.register(this, getThread());
    }

    @Override
    public Signal<?> getOnQueueProcessed() {
        return emptySignal;
    }

    @Override
    public rs.lib.mp.thread.Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void removeCallbacks(Function0<Unit> lambda) {
        if(myEventRunnableQueue==null) return;

        // Callers off the bound thread are rejected unless the initialized flag is set.
        if (Thread.currentThread() != getThread() && !isInitialized()) throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());

        // removes every queued occurrence of the lambda, bounded to guard against an endless loop
        int t;
        for(t = 0; t<1000; t++) {
            int i = myEventRunnableQueue.indexOf(lambda);
            if(i == -1) return;
            myEventRunnableQueue.remove(i);
            myEventTimeQueue.remove(i);
        }

        // Reached only when the loop used all 1000 passes without the lambda disappearing from the
        // queue.
        if(t==1000) Log.warn("removeCallbacks(), semms like an infinite loop");
    }

    @Override
    public void runOrQueue(Function0<Unit> lambda) {
        if (isInitialized()) {
            lambda.invoke();
            return;
        }
        if (isValidThread()) {
            lambda.invoke();
            return;
        }

        queue(lambda);
    }

    @Override
    public void queueDelayed(Function0<Unit> lambda, long delay) {
        if (myEventRunnableQueue == null) return;

        if (Thread.currentThread() != getThread() && !isInitialized()) throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());

        // keep the queue sorted by due time
        long time = System.currentTimeMillis() + delay;
        int index = -1;
        int count = myEventTimeQueue.size();
        for (int i = 0; i < count; i++) {
            long t = myEventTimeQueue.get(i);
            // Strict less-than places a new entry after existing ones with the same due time: with
            // times 100, 200, 200, 300 and a new time of 200, index becomes 3, so equal times run
            // in queueing order.
            if (time < t) {
                index = i;
                break;
            }
        }

        if (index == -1) index = count;
        myEventRunnableQueue.add(index, lambda);
        myEventTimeQueue.add(index, time);
    }

    public void dispose() {
        getScheduler().dispose();
        myEventTimeQueue.clear();
        myEventTimeQueue = null;

        myEventRunnableQueue.clear();
        myEventRunnableQueue = null;

        Threads.unregister(getThread());
    }

    /** Called by the renderer at the start of each frame; true skips drawing the frame. */
    public abstract boolean shouldSkipFrame();

    /** Called by the renderer after each frame was drawn. */
    public abstract void onFrameDrawn();

    /** Called by the renderer when it prepares the next frame. */
    public abstract void prepareNextFrame();

    public void runDueCallbacks() {
        if (Thread.currentThread() != getThread()) throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        while (true) {
            if (myEventTimeQueue.size() == 0) break;
            long t = myEventTimeQueue.get(0);
            // Because the list is sorted, the first entry not yet due ends the pass.
            if (t > System.currentTimeMillis()) break;
            myEventTimeQueue.remove(0);
            Function0<Unit> lambda = myEventRunnableQueue.remove(0);
            lambda.invoke();
        }

        Signal<?> signal = getOnQueueProcessed();
        signal.dispatch(null);
    }

}
