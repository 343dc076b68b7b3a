package yo.wallpaper;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.render.UnitQuad;
import yo.app.AppRenderer;

/**
 * The app's renderer as the wallpaper draws it: the stage under a black cover whose opacity is the
 * dimming, set from any thread and taken at the next frame.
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
