/*
 * Ties a ThreadController to the thread that constructed it. isValidThread accepts that thread, or
 * any thread once setInitialized(true) has been called. assertThread logs both threads and throws
 * when neither holds. The main and background time sources are fetched through lazy holders on
 * first request.
 */
package app.dispatch;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.core.Log;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.TimeSource;

public abstract class ThreadBoundDispatcher implements ThreadController {

    private final Thread thread;
    private final Lazy<TimeSource> mainTime;
    private final Lazy<TimeSource> backgroundTime;
    /**
     * Read and written only through synchronized accessors, so a value set on one thread is seen
     * on others.
     */
    private boolean initialized;

    public ThreadBoundDispatcher() {
        thread = Thread.currentThread();
        mainTime = LazyKt.lazy(MainTimeProvider.instance);
        backgroundTime = LazyKt.lazy(BackgroundTimeProvider.instance);
    }

    @Override
    public void assertThread() {
        if (!isValidThread()) {
            Log.error("thread=" + thread + ", currentThread=" + Thread.currentThread());
            throw new IllegalThreadStateException("Unexpected thread");
        }
    }

    @Override
    public boolean isValidThread() {
        return isInitialized() || thread == Thread.currentThread();
    }

    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }

    public final Thread getThread() {
        return thread;
    }

    public synchronized void setInitialized(boolean value) {
        initialized = value;
    }

    @Override
    public TimeSource getMainTime() {
        return mainTime.getValue();
    }

    @Override
    public TimeSource getBackgroundTime() {
        return backgroundTime.getValue();
    }

}
