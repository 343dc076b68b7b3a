package yo.app;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import app.core.model.data.server.RequestDefaults;
import app.dispatch.FrameRenderer;
import app.render.TouchEvent;
import kotlin.Unit;
import rs.lib.mp.locale.Localizer;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.mp.model.location.LocationManager;

/**
 * The launcher screen: a GL view whose renderer draws the stage. Touches on the view go to the
 * stage on the GL thread, at the start of the next frame. With no home yet (a first start), it
 * asks for one with the location search; the place picked there becomes the fixed home.
 */
public class MainActivity extends Activity {
    private static final int RC_HOME_SEARCH = 1;

    private GLSurfaceView glView;
    private AppRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glView = new GLSurfaceView(this);
        // The view uses an OpenGL ES 2.0 context.
        glView.setEGLContextClientVersion(2);
        // Red, green, blue and alpha are 8 bits each, there is no depth buffer, and the 8-bit
        // stencil buffer serves masks.
        glView.setEGLConfigChooser(8, 8, 8, 8, 0, 8);
        renderer = new AppRenderer(glView);
        glView.setRenderer(renderer);
        glView.setOnTouchListener((v, event) -> {
            FrameRenderer frames = renderer.getFrameRenderer();
            if (frames == null) {
                // Before the renderer has a frame renderer, touches are left unhandled.
                return false;
            }
            // MotionEvent.obtain makes a copy that outlives this call, since the system reuses the
            // original once the listener returns.
            TouchEvent e = new TouchEvent(MotionEvent.obtain(event), event.getEventTime());
            // The stage is touched only on the GL thread; this runs at the start of the next
            // frame.
            frames.queue(() -> {
                renderer.rootContainer.handleTouch(e);
                return Unit.INSTANCE;
            });
            return true;
        });
        setContentView(glView);
        // Only on a fresh start; on a recreate the search started earlier is still there, so it is
        // not started twice.
        if (savedInstanceState == null && getLocationManager().resolveId(LocationManager.HOME) == null) {
            Intent search = new Intent(this, LocationSearchActivity.class).setAction(Intent.ACTION_SEARCH)
                    .putExtra("query", "").putExtra("initialHomeSearch", true)
                    .putExtra("extraServerUrl", RequestDefaults.locationServerUrl)
                    .putExtra("extraLanguage", Localizer.toLanguageCode(Localizer.getLocale()));
            startActivityForResult(search, RC_HOME_SEARCH);
        }
    }

    private static LocationManager getLocationManager() {
        return Host.geti().getModel().getLocationManager();
    }

    /** Without a home there is nothing to show. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_HOME_SEARCH) return;
        if (resultCode != RESULT_OK || data == null) {
            // A cancelled search or one without a result closes the screen.
            finish();
            return;
        }
        LocationManager manager = getLocationManager();
        manager.setFixedHomeId(data.getStringExtra("extraLocationId"));
        // setFixedHomeId takes effect on apply().
        manager.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }

    @Override
    protected void onPause() {
        // The GL thread is paused before the activity.
        glView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disposal runs on the GL thread, where the renderer's objects live.
        glView.queueEvent(renderer::dispose);
        super.onDestroy();
    }

    public AppRenderer getRenderer() {
        return renderer;
    }
}
