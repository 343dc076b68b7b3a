package yo.wallpaper.scene;

import rs.lib.mp.display.Stage;
import yo.app.AppRenderer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * The wallpaper's stage in the renderer's scene: the renderer's YoStage, hidden until the scene
 * starts, with the wait screen over it.
 */
public class StageHolder {
    public final StageHost stageHost;
    public final WaitScreen waitScreen = new WaitScreen();
    private final Scene scene;

    /** Made on the GL thread once the renderer's stage exists. */
    public StageHolder(AppRenderer renderer) {
        stageHost = new StageHost(renderer.getYoStage());
        // Kept hidden until SceneController.start shows it.
        stageHost.stage.setVisible(false);
        scene = new Scene(renderer.rootContainer);
        // The wait screen goes on the renderer's root container, so it stays even while the stage
        // is hidden.
        scene.root.addChild(waitScreen);
    }

    public Scene getScene() {
        return scene;
    }

    /** The renderer's display tree. */
    public static final class Scene {
        private final Stage root;

        Scene(Stage root) {
            this.root = root;
        }

        public Stage getRoot() {
            return root;
        }
    }

    /** The YoStage the wallpaper shows. */
    public static final class StageHost {
        public final YoStage stage;

        StageHost(YoStage stage) {
            this.stage = stage;
        }

        /** Lays the stage's landscape out again. */
        public void invalidate() {
            // With no landscape yet, there is nothing to lay out.
            if (stage.getLandscape() != null) {
                stage.getLandscape().invalidate();
            }
        }
    }
}
