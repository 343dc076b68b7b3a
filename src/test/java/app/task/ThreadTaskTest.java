/*
 * Checks that a ThreadTask runs doRun on another thread and then finishes, with its result or its
 * error, on the main looper. SumTask records its run thread and opens a latch. The test waits on
 * that latch, then idles the main looper until the posted finish lands.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.RsError;

@RunWith(RobolectricTestRunner.class)
public class ThreadTaskTest {

    /**
     * Stores 2 + 3 as its result, or sets myThreadError when fail is true, and then opens the
     * latch.
     */
    static class SumTask extends ThreadTask<Integer> {
        final CountDownLatch ran = new CountDownLatch(1);
        Thread runThread;
        boolean fail;

        @Override
        protected void doRun() {
            runThread = Thread.currentThread();
            if (fail) myThreadError = new RsError("error", "failed");
            else setResult(2 + 3);
            ran.countDown();
        }
    }

    private static void awaitAndIdle(SumTask task) throws InterruptedException {
        assertTrue(task.ran.await(5, TimeUnit.SECONDS));
        // the finish is posted from the run thread to the task's own thread
        for (int i = 0; i < 50 && !task.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runsOnItsOwnThreadAndFinishesOnTheTaskThread() throws Exception {
        SumTask task = new SumTask();
        int[] finishedOnMain = {0};
        // Counts finish calls made on the main looper; exactly one is expected.
        task.onFinishSignal.add(e -> {
            if (Looper.myLooper() == Looper.getMainLooper()) finishedOnMain[0]++;
        });
        task.start();
        awaitAndIdle(task);
        // The run thread is not the test thread.
        assertNotSame(Thread.currentThread(), task.runThread);
        assertTrue(task.isSuccess());
        assertEquals(Integer.valueOf(5), task.getResult());
        assertEquals(1, finishedOnMain[0]);
    }

    @Test
    public void finishesWithTheErrorTheRunSet() throws Exception {
        SumTask task = new SumTask();
        // The error id set in doRun is the one the task finishes with.
        task.fail = true;
        task.start();
        awaitAndIdle(task);
        assertTrue(task.isFinished());
        assertEquals("error", task.getError().getId());
    }
}
