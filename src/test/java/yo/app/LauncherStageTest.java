package yo.app;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.render.RecordingGLES20;
import landscape.url.LandscapeUrls;
import stub.StubServer;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class LauncherStageTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        StageTesting.pointServersAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theLauncherScreenShowsTheHomeLandscapeAndFollowsTheHomeWeather() throws Exception {
        String meadow = LandscapeUrls.getLandscapeUrl("meadow");
        StageTesting.restart(StageTesting.londonHome(meadow));
        AppRenderer renderer = Robolectric.buildActivity(MainActivity.class).setup().get().getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        YoStage yoStage = renderer.getYoStage();

        StageTesting.drawUntil(renderer, () -> yoStage.getLandscape() != null
                && ((PhotoLandscape) yoStage.getLandscape()).isManifestLoaded()
                && !Float.isNaN(yoStage.getModel().getWeather().temperature.get()));
        renderer.onDrawFrame(null);

        String tree = StageTesting.dump(renderer.rootContainer);
        System.out.println(tree);
        assertTrue(tree, tree.contains("YoStage"));
        assertEquals(meadow, yoStage.getLandscape().info.getId());
        assertEquals("2643743", yoStage.getModel().momentModel.getResolvedId());
        assertEquals(4.5f, yoStage.getModel().getWindSpeed2d(), 0f);
    }
}
