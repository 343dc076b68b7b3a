package yo.app;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import app.dispatch.FrameRenderer;
import app.render.TouchEvent;
import kotlin.Unit;

/**
 * The launcher screen: a GL view whose renderer draws the stage. Touches on the view go to the
 * stage on the GL thread, at the start of the next frame.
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
        glView.setOnTouchListener((v, event) -> {
            FrameRenderer frames = renderer.getFrameRenderer();
            if (frames == null) {
                return false;
            }
            TouchEvent e = new TouchEvent(MotionEvent.obtain(event), event.getEventTime());
            frames.queue(() -> {
                renderer.rootContainer.handleTouch(e);
                return Unit.INSTANCE;
            });
            return true;
        });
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

    @Override
    protected void onDestroy() {
        glView.queueEvent(renderer::dispose);
        super.onDestroy();
    }

    public AppRenderer getRenderer() {
        return renderer;
    }
}
