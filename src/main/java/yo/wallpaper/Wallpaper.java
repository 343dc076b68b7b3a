package yo.wallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadController;
import yo.host.render.SleepControl;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.model.LocationWeather;
import yo.wallpaper.scene.StageHolder;

/**
 * The live wallpaper: each engine draws the app's stage with the app's renderer on a GL view over
 * the engine's surface, and its WallpaperController picks what the stage shows.
 */
public class Wallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * Makes its controller with the surface and disposes of it with the surface or the engine; the
     * controller pauses while the wallpaper is hidden. On the GL thread, once the renderer's stage
     * exists, the engine puts its stage holder and location weather on it, and hands the first
     * landscape the stage shows to the controller.
     */
    public class WallpaperEngine extends Engine {
        public GLSurfaceView glSurfaceView;
        private WallpaperRenderer renderer;
        private SleepControl sleepControl;
        /**
         * These are written on the GL thread and read from the engine's thread.
         */
        private volatile StageHolder stageHolder;
        private volatile LocationWeather locationWeather;
        private volatile WallpaperController controller;
        /**
         * The controller last given a landscape. A controller made for a new surface gets one on
         * its first drawn frame.
         */
        private WallpaperController landscapeOwner;
        private boolean paused;

        private final EventListener<Object> onGlCreated = event -> {
            // Made once per engine, even if the GL surface is created again.
            if (stageHolder == null) {
                stageHolder = new StageHolder(renderer);
                locationWeather = new LocationWeather(renderer.getYoStage().getModel().momentModel);
            }
        };

        private final EventListener<Object> onFrameDrawn = event -> {
            WallpaperController controller = this.controller;
            Landscape landscape = stageHolder == null ? null : stageHolder.stageHost.stage.getLandscape();
            // Checked every frame, but each controller is handed the landscape only once.
            if (controller != null && controller != landscapeOwner && landscape != null) {
                landscapeOwner = controller;
                controller.setLandscape(landscape);
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            glSurfaceView = new EngineView();
            // OpenGL ES 2 with 8 bits per colour channel, no depth buffer and an 8 bit stencil.
            glSurfaceView.setEGLContextClientVersion(2);
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 8);
            renderer = new WallpaperRenderer(glSurfaceView);
            // The listeners are in place before setRenderer starts the GL thread, so the first
            // created event is not missed.
            renderer.createdEvent.add(onGlCreated);
            renderer.postRenderEvent.add(onFrameDrawn);
            glSurfaceView.setRenderer(renderer);
            sleepControl = new SleepControl(glSurfaceView);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The GL view is not in a window, so the engine forwards its surface events.
            glSurfaceView.surfaceCreated(holder);
            WallpaperController controller = new WallpaperController(this);
            controller.init();
            this.controller = controller;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            glSurfaceView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Only a change counts: when paused already equals !visible, this returns.
            if (paused != visible) {
                return;
            }
            paused = !visible;
            // With no controller, the paused state is still recorded.
            if (controller == null) {
                return;
            }
            if (paused) {
                controller.pause();
            } else {
                controller.resume();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The controller goes before the GL surface it draws on.
            disposeController();
            glSurfaceView.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            disposeController();
            renderer.createdEvent.remove(onGlCreated);
            renderer.postRenderEvent.remove(onFrameDrawn);
            // Queued before the GL thread ends, so the renderer is disposed on that thread.
            glSurfaceView.queueEvent(renderer::dispose);
            ((EngineView) glSurfaceView).destroy();
            super.onDestroy();
        }

        private void disposeController() {
            if (controller != null) {
                controller.dispose();
                controller = null;
            }
        }

        /** The GL thread's controller; null until the GL surface exists. */
        public ThreadController getThreadController() {
            return renderer.getFrameRenderer();
        }

        public WallpaperRenderer getRenderer() {
            return renderer;
        }

        public LocationWeather getLocationWeather() {
            return locationWeather;
        }

        public SleepControl getSleepControl() {
            return sleepControl;
        }

        public StageHolder getStageHolder() {
            return stageHolder;
        }

        public boolean isPaused() {
            return paused;
        }

        /** A GL view drawing on the engine's surface. */
        private class EngineView extends GLSurfaceView {
            EngineView() {
                super(Wallpaper.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Draws on the wallpaper engine's surface instead of the view's own.
                return getSurfaceHolder();
            }

            /** Ends the GL thread, as when a view leaves its window. */
            void destroy() {
                onDetachedFromWindow();
            }
        }
    }
}
