package yo.app;

import android.view.View;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import landscape.url.LandscapeUrls;
import stub.StubServer;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

/**
 * The start command (see the README): runs the app under Robolectric with the stand-in server
 * on loopback, its home location London showing the stand-in's photo landscape, opens the launcher
 * screen, draws frames of its renderer as the GL thread does until the landscape is on its stage
 * and the home's forecast panel and time bar show, and leaves target/stage.txt (the stage tree).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        // The finally block stops the server even when drawing never reaches the wanted state.
        StubServer server = StubServer.start();
        try {
            // The server is pointed at before the restart, so the restarted app's requests go to
            // it.
            StageTesting.pointServersAt(server);
            // The home location, London, shows the stand-in server's photo landscape.
            StageTesting.restart(StageTesting.londonHome(LandscapeUrls.getLandscapeUrl("meadow")));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppRenderer renderer = activity.getRenderer();
            View content = activity.findViewById(android.R.id.content);
            renderer.onSurfaceCreated(null, null);
            // The surface takes the content view's size as laid out, not a fixed size.
            renderer.onSurfaceChanged(null, content.getWidth(), content.getHeight());
            YoStage yoStage = renderer.getYoStage();
            StageUi ui = renderer.getStageUi();
            // Drawing continues until the landscape manifest has loaded, a forecast tile is
            // selected and the time bar has its temperature layer.
            StageTesting.drawUntil(renderer, () -> yoStage.getLandscape() != null
                    && ((PhotoLandscape) yoStage.getLandscape()).isManifestLoaded()
                    && ui.getPanel() != null && ui.getPanel().getSelectedTile() != null
                    && ui.getTimeBar().getChildByName("temperatureLayer") != null);
            // One more frame, so the dumped tree is what was last drawn.
            renderer.onDrawFrame(null);

            String tree = StageTesting.dump(renderer.rootContainer);
            // The target directory must already exist under the working directory, or FileWriter
            // throws.
            try (FileWriter out = new FileWriter(new File("target", "stage.txt"))) {
                out.write(tree);
            }
            System.out.println("Stage tree: target/stage.txt\n" + tree);
        } finally {
            server.stop();
        }
    }
}
