/*
 * Checks that children a CompositeTask adds in doInit start when it starts and keep it running
 * until each child has finished, including a child that finishes during its own start.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompositeTaskTest {

    /** Finishes as soon as it starts, as a load of a cached bitmap does. */
    private static class DoneAtOnce extends LoadTask {
        @Override
        protected void doStart() {
            done();
        }
    }

    @Test
    public void childrenAddedInDoInitStartWithDoStartSoTheTaskWaitsForAllOfThem() {
        LoadTask last = new LoadTask();
        // Starts at -1 so the assertion also proves the finish signal fired.
        int[] finishedChildren = {-1};
        CompositeTask task = new CompositeTask() {
            @Override
            protected void doInit() {
                add(new DoneAtOnce());
                add(last);
            }
        };
        task.onFinishSignal.add(e -> finishedChildren[0] = task.getChildren().size());
        task.start();
        // The task is still running because the second child has not finished.
        assertTrue(task.isRunning());
        last.done();
        assertTrue(task.isSuccess());
        // When the finish signal fires, both children are counted.
        assertEquals(2, finishedChildren[0]);
    }
}
