/*
 * Launches the app with London as home and the "meadow" landscape, then draws frames until the
 * photo landscape's manifest is loaded and the weather has a temperature. It then checks the
 * dumped stage tree, the landscape id, the resolved location and the wind speed. Finally it sets
 * another landscape on the home's info and expects the stage to switch to it without a restart.
 */
package yo.app;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.render.RecordingGLES20;
import landscape.url.LandscapeUrls;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.mp.model.location.Location2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class LauncherStageTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Test
    public void theLauncherScreenShowsTheHomeLandscapeAndFollowsTheHomeWeather() throws Exception {
        String meadow = LandscapeUrls.getLandscapeUrl("meadow");
        AppRenderer renderer = StageTesting.launch(StageTesting.londonHome(meadow));
        YoStage yoStage = renderer.getYoStage();

        // A NaN temperature means the weather has not arrived yet, so the loop goes on drawing.
        StageTesting.drawUntil(renderer, () -> yoStage.getLandscape() != null
                && ((PhotoLandscape) yoStage.getLandscape()).isManifestLoaded()
                && !Float.isNaN(yoStage.getModel().getWeather().temperature.get()));
        // One more frame, so that the dumped tree shows what the loaded state draws.
        renderer.onDrawFrame(null);

        // The tree is printed and used as the assertion message, so a failure shows the whole
        // stage.
        String tree = StageTesting.dump(renderer.rootContainer);
        System.out.println(tree);
        assertTrue(tree, tree.contains("YoStage"));
        assertEquals(meadow, yoStage.getLandscape().info.getId());
        assertEquals("2643743", yoStage.getModel().momentModel.getResolvedId());
        assertEquals(4.5f, yoStage.getModel().getWindSpeed2d(), 0f);

        // a landscape chosen for the home in its properties
        String pond = LandscapeUrls.getLandscapeUrl("pond");
        // apply() commits the changed landscape id, and drawing then goes on until the stage shows
        // "pond".
        Location2.get("2643743").setLandscapeId(pond);
        Location2.get("2643743").apply();
        StageTesting.drawUntil(renderer, () -> pond.equals(yoStage.getLandscape().info.getId()));
    }
}
