package yo.wallpaper.scene;

import yo.host.render.SceneHost;
import yo.wallpaper.WallpaperController;

/**
 * The wallpaper's scene: the host of its load tasks, and its stage, which shows once the scene
 * starts (the stage holder keeps it hidden under the wait screen until then).
 */
public class SceneController {
    private final WallpaperController controller;
    private final SceneHost sceneHost = new SceneHost();

    public SceneController(WallpaperController controller) {
        this.controller = controller;
    }

    public SceneHost getSceneHost() {
        return sceneHost;
    }

    public void start() {
        // Needs the engine's stage holder, which is null until the GL thread has made it.
        controller.getWallpaper().getStageHolder().stageHost.stage.setVisible(true);
    }

    public void dispose() {
        // Disposes of the scene host's load tasks; the stage is left as it is.
        sceneHost.dispose();
    }
}
