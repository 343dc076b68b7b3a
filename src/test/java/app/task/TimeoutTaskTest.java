/*
 * Drives TimeoutTask around a bare LoadTask that the test finishes, fails or cancels by hand. The
 * 1000 ms timer is advanced through the main looper's virtual clock. The tests cover finishing in
 * time, timing out as a success, passing on or ignoring the nested error, skipping when idle, and
 * cancelling.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.RsError;
import rs.lib.mp.task.LoadTask;

@RunWith(RobolectricTestRunner.class)
public class TimeoutTaskTest {

    /**
     * Advances the main looper's clock by ms, running any timers that fall due in that span.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void finishesWithTheNestedTaskInTime() {
        LoadTask nested = new LoadTask();
        TimeoutTask task = new TimeoutTask(1000, nested);
        task.start();
        assertTrue(nested.isRunning());
        // Finishing the nested task finishes the wrapper at once, without any looper idling.
        nested.done();
        assertTrue(task.isSuccess());
        assertFalse(task.timedOut);
    }

    @Test
    public void timesOutAsSuccessAndLeavesTheNestedTaskRunning() {
        LoadTask nested = new LoadTask();
        TimeoutTask task = new TimeoutTask(1000, nested);
        int[] results = {0};
        task.resultSignal.add(value -> results[0]++);
        task.start();
        // At 999 ms the timer has not fired; 2 ms more, 1001 ms in all, passes the 1000 ms limit.
        idleFor(999);
        assertFalse(task.isFinished());
        idleFor(2);
        assertTrue(task.isSuccess());
        assertTrue(task.timedOut);
        // The result signal fires once, and the timeout does not stop the nested task.
        assertEquals(1, results[0]);
        assertTrue(nested.isRunning());
    }

    @Test
    public void passesTheNestedErrorOnUnlessErrorsAreIgnored() {
        LoadTask nested = new LoadTask();
        TimeoutTask task = new TimeoutTask(1000, nested);
        int[] errors = {0};
        task.onErrorSignal.add(e -> errors[0]++);
        task.start();
        RsError error = new RsError("error", "failed");
        // The wrapper finishes with the very error object the nested task failed with.
        nested.errorFinish(error);
        assertTrue(task.isFinished());
        assertSame(error, task.getError());
        assertTrue(errors[0] > 0);

        LoadTask nested2 = new LoadTask();
        TimeoutTask ignoring = new TimeoutTask(1000, nested2);
        // With ignoreErrors set, the same failure ends the wrapper as a success.
        ignoring.ignoreErrors = true;
        ignoring.start();
        nested2.errorFinish(error);
        assertTrue(ignoring.isSuccess());
    }

    @Test
    public void skipWhenIdleFinishesAtOnceWithoutStartingTheTask() {
        LoadTask nested = new LoadTask();
        TimeoutTask task = new TimeoutTask(1000, nested);
        // With skipWhenIdle set, start finishes the wrapper as a success and the nested task is
        // never started.
        task.skipWhenIdle = true;
        task.start();
        assertTrue(task.isSuccess());
        assertFalse(nested.isStarted());
    }

    @Test
    public void cancelReachesTheNestedTaskAndIsNotDone() {
        LoadTask nested = new LoadTask();
        TimeoutTask task = new TimeoutTask(1000, nested);
        task.start();
        // Cancelling the wrapper cancels the nested task and finishes the wrapper without success.
        // Idling 2000 ms afterwards shows the timer no longer sets timedOut.
        task.cancel();
        assertTrue(nested.isCancelled());
        assertTrue(task.isFinished());
        assertFalse(task.isSuccess());
        idleFor(2000);
        assertFalse(task.timedOut);
    }
}
