package yo.wallpaper;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.core.AppHost;
import app.render.UnitQuad;
import kotlin.Unit;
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
    private volatile float dimming;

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
        if (dimmer.parent == null) {
            rootContainer.addChild(dimmer);
        }
    }

    /**
     * No launcher controls; first the landscape the wallpaper options name (else the home's), which
     * the engine hands to its WallpaperController, which selects the next ones.
     */
    @Override
    protected void startContent() {
        AppHost.getInstance().mainThread.post(() -> {
            String id = WallpaperOptions.INSTANCE.getLandscapeId();
            LandscapeResolver resolver = Host.geti().getLandscapeResolver();
            selectLandscape(id != null ? resolver.resolveRandomLandscape(id) : resolver.resolveLocationLandscape(LocationManager.HOME));
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        dimmer.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        dimmer.setAlpha(dimming);
        dimmer.setVisible(dimming > 0);
        super.onDrawFrame(gl);
    }
}
