package yo.wallpaper;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.core.AppHost;
import app.render.UnitQuad;
import kotlin.Unit;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.app.AppRenderer;
import yo.host.Host;
import yo.host.LandscapeResolver;
import yo.lib.mp.model.location.LocationManager;
import yo.wallpaper.model.WallpaperOptions;

/**
 * The app's renderer as the wallpaper draws it, without the launcher's part: the stage under a
 * black cover whose opacity is the dimming, set from any thread and taken at the next frame.
 */
public class WallpaperRenderer extends AppRenderer {
    private final UnitQuad dimmer = new UnitQuad();
    /**
     * Volatile because it is written from any thread and read on the GL thread each frame.
     */
    private volatile float dimming;
    private final EventListener<Event> onHomeChange = e -> selectFirstLandscape();

    public WallpaperRenderer(GLSurfaceView view) {
        super(view);
        dimmer.name = "dimmer";
        dimmer.setColor(0x000000);
    }

    public void setDimming(float value) {
        dimming = value;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        // Added only once, however often the surface is created, and added last to the root
        // container.
        if (dimmer.parent == null) {
            rootContainer.addChild(dimmer);
        }
    }

    /** No launcher controls; the first landscape once there is a home. */
    @Override
    protected void startContent() {
        // Run on the main thread, where the location manager is used.
        AppHost.getInstance().mainThread.post(() -> {
            Host.geti().getModel().getLocationManager().onChange.add(onHomeChange);
            selectFirstLandscape();
            return Unit.INSTANCE;
        });
    }

    /**
     * On the main thread, once "#home" resolves (until then the wait screen stays up): the landscape
     * the wallpaper options name (else the home's), which the engine hands to its
     * WallpaperController, which selects the next ones.
     */
    private void selectFirstLandscape() {
        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        // Until "#home" resolves, the listener stays and this runs again on each change.
        if (locationManager.resolveId(LocationManager.HOME) == null) return;
        // Removed once it succeeds, so only the first landscape is chosen here.
        locationManager.onChange.remove(onHomeChange);
        String id = WallpaperOptions.INSTANCE.getLandscapeId();
        LandscapeResolver resolver = Host.geti().getLandscapeResolver();
        selectLandscape(id != null ? resolver.resolveRandomLandscape(id) : resolver.resolveLocationLandscape(LocationManager.HOME));
    }

    /** On the GL thread; the location manager is left on the main thread. */
    @Override
    public void dispose() {
        AppHost.getInstance().mainThread.post(() -> {
            Host.geti().getModel().getLocationManager().onChange.remove(onHomeChange);
            return Unit.INSTANCE;
        });
        super.dispose();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // Covers the whole surface.
        dimmer.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        dimmer.setAlpha(dimming);
        // Hidden at zero dimming, so it is not drawn.
        dimmer.setVisible(dimming > 0);
        super.onDrawFrame(gl);
    }
}
