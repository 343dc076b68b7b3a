package yo.app;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * The launcher screen: a GL view whose renderer draws the stage.
 */
public class MainActivity extends Activity {
    private GLSurfaceView glView;
    private AppRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glView = new GLSurfaceView(this);
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8, 8, 8, 8, 0, 8);
        renderer = new AppRenderer(glView);
        glView.setRenderer(renderer);
        setContentView(glView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }

    @Override
    protected void onPause() {
        glView.onPause();
        super.onPause();
    }

    public AppRenderer getRenderer() {
        return renderer;
    }
}
