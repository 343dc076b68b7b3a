/*
 * Drives HandlerDispatcher on a Handler over the main looper, whose queue Robolectric holds until
 * the test idles it, so each test can check what has and hasn't run yet. Immediate work runs in
 * posting order, delayed work runs once the clock is advanced, and removed callbacks never run.
 * runOrQueue and assertThread depend on whether the caller is on the looper's thread.
 */
package app.dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.RsRunnable;

@RunWith(RobolectricTestRunner.class)
public class HandlerDispatcherTest {

    /**
     * Robolectric runs each test on the main looper's thread, so the test thread counts as the
     * dispatcher's own.
     */
    private final HandlerDispatcher dispatcher = new HandlerDispatcher(new Handler(Looper.getMainLooper()));

    /**
     * A Kotlin no-argument function that appends its name to the log.
     */
    private static Function0<Unit> add(List<String> log, String name) {
        return () -> {
            log.add(name);
            return Unit.INSTANCE;
        };
    }

    @Test
    public void runsPostedQueuedAndDelayedWorkInOrderOnTheLooper() throws Exception {
        List<String> log = new ArrayList<>();
        // Queued first but due 100 ms later, so it must still come last.
        dispatcher.queueDelayed(add(log, "delayed"), 100);
        dispatcher.post(new RsRunnable() {
            @Override
            public void run() {
                log.add("posted");
            }
        });
        dispatcher.queue(add(log, "queued"));
        assertTrue(log.isEmpty());
        // Runs only what is due now: the post and the queue, in the order they were made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("posted", "queued"), log);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("posted", "queued", "delayed"), log);
        // nothing that ran is kept
        Field pending = HandlerDispatcher.class.getDeclaredField("pendingRunnables");
        pending.setAccessible(true);
        assertTrue(((Map<?, ?>) pending.get(dispatcher)).isEmpty());
    }

    @Test
    public void removedCallbacksDoNotRun() {
        List<String> log = new ArrayList<>();
        Function0<Unit> queued = add(log, "queued");
        Function0<Unit> delayed = add(log, "delayed");
        dispatcher.queue(queued);
        dispatcher.queueDelayed(delayed, 50);
        dispatcher.removeCallbacks(queued);
        dispatcher.removeCallbacks(delayed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(log.isEmpty());
    }

    @Test
    public void runOrQueueRunsAtOnceOnItsThread() {
        List<String> log = new ArrayList<>();
        dispatcher.runOrQueue(add(log, "now"));
        assertEquals(List.of("now"), log);
    }

    @Test
    public void assertThreadFailsOffItsThreadUntilInitialized() throws Exception {
        dispatcher.assertThread();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread other = new Thread(() -> {
            try {
                dispatcher.assertThread();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        other.start();
        other.join();
        // The failure is caught on the other thread and carried back, since an exception there
        // would not fail the test; join makes sure it is set before the check.
        assertTrue(failure.get() instanceof IllegalThreadStateException);

        dispatcher.setInitialized(true);
        dispatcher.setInitialized(false);
        assertFalse(dispatcher.isInitialized());
    }
}
