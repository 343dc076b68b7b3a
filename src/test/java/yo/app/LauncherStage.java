package yo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stub.StubServer;
import yo.host.TestHost;
import yo.lib.gl.stage.StageTesting;

/** The launcher screen of the app, with the stand-in server, drawn frame by frame. */
public final class LauncherStage {
    public final StubServer server;
    public final AppRenderer renderer;
    private final View view;

    /** The app starts with the location manager's options (see TestHost). */
    public LauncherStage(int width, int height, String locationManagerJson) throws Exception {
        // The server is started and pointed at before the host starts, so the app's first requests
        // already reach it.
        server = StubServer.start();
        StageTesting.pointServersAt(server);
        TestHost.start(locationManagerJson);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity content's first child is the view that receives the touches sent below.
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        renderer = activity.getRenderer();
        // No GL thread calls these, so the surface is created and sized by hand; the width and
        // height given become the stage size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    public StageUi ui() {
        return renderer.getStageUi();
    }

    /** Frames, 16 ms of the main looper apart, until done (at most 400). */
    public void frames(BooleanSupplier done) {
        // At most 400 frames, 6.4 s of main-looper time; the assertion fails if done is still
        // false.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            renderer.onDrawFrame(null);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A finger's path on the screen: down at the first point, moves, up at the last. */
    public void touch(float... xy) {
        // xy holds x, y pairs. A single pair is both first and last, so it is sent as a down event
        // only.
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            // One frame per event, so the renderer handles each touch before the next one.
            renderer.onDrawFrame(null);
        }
    }

    public void stop() {
        server.stop();
    }
}
