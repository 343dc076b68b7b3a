/*
 * Checks the frame renderer's work queue by drawing frames through the app renderer and comparing
 * the shared ran list with the expected order. Work queued from any thread runs on the next frame
 * in queue order. Work queued while a frame runs waits for the following frame. Delayed work runs
 * on the first frame after its delay, in due order, and removed work never runs.
 */
package yo.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dispatch.FrameRenderer;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
public class AppFrameRendererTest {
    /**
     * Names in the order their callbacks ran; JUnit builds a new instance for each test, so every
     * test starts with it empty.
     */
    private final List<String> ran = new ArrayList<>();

    /**
     * Kotlin's Function0 must return a value, so each callback returns Unit.INSTANCE after logging
     * its name.
     */
    private Function0<Unit> log(String name) {
        return () -> {
            ran.add(name);
            return Unit.INSTANCE;
        };
    }

    @Test
    public void queuedWorkRunsOncePerFrameInDueOrderAndDelayedWorkWhenDue() throws Exception {
        AppRenderer renderer = StageTesting.renderer();
        FrameRenderer frames = renderer.getFrameRenderer();
        frames.queueDelayed(log("late"), 600);
        frames.queueDelayed(log("soon"), 300);
        // join() makes sure this queue call lands before "gl" is queued, so the expected "other",
        // "gl" shows that queue order holds across threads.
        Thread other = new Thread(() -> frames.queue(() -> {
            ran.add("other");
            // Queued while the first frame runs, so it is expected only on the second frame.
            frames.queue(log("next frame"));
            return Unit.INSTANCE;
        }));
        other.start();
        other.join();
        frames.queue(log("gl"));

        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("other", "gl"), ran);

        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("other", "gl", "next frame"), ran);

        // 700 ms passes both delays (300 and 600), and "soon" is expected before "late" although
        // it was queued second.
        Thread.sleep(700);
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("other", "gl", "next frame", "soon", "late"), ran);
    }

    @Test
    public void delayedWorkRunsAlsoOnceInitialized() {
        AppRenderer renderer = StageTesting.renderer();
        FrameRenderer frames = renderer.getFrameRenderer();
        // Even once the renderer is initialized, delayed work with a delay of 0 is expected on the
        // next frame.
        frames.setInitialized(true);
        frames.queueDelayed(log("delayed"), 0);

        renderer.onDrawFrame(null);

        assertEquals(Arrays.asList("delayed"), ran);
    }

    @Test
    public void removedWorkDoesNotRun() {
        AppRenderer renderer = StageTesting.renderer();
        FrameRenderer frames = renderer.getFrameRenderer();
        Function0<Unit> queued = log("queued");
        Function0<Unit> delayed = log("delayed");
        frames.queue(queued);
        frames.queueDelayed(delayed, 0);

        // The same instances are passed as were queued, so both the plain and the delayed entry
        // are removed before any frame runs.
        frames.removeCallbacks(queued);
        frames.removeCallbacks(delayed);
        renderer.onDrawFrame(null);

        assertEquals(0, ran.size());
    }
}
