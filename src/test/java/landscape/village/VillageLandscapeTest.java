/*
 * Launches the village landscape with a London home and checks its scene and its seasonal sprites.
 * It then launches the village for a Moscow location with weather and scans the display dump for
 * NaN. The house's body sprite names the atlas it draws from, and that path switches folder with
 * the model's season.
 */
package landscape.village;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.landscape.builtin.NativeLandscapeId;
import app.render.RecordingGLES20;
import app.render.TextureSprite;
import rs.lib.mp.display.Container;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class VillageLandscapeTest {
    /**
     * JUnit rule from StageTesting, applied around each test.
     */
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    /** The path of the atlas the season's house is drawn from. */
    private static String houseAtlas(LandscapePart seasonBook) {
        // Reaches the house container by name in the season part, then returns the base texture
        // path of its body sprite.
        Container house = (Container) seasonBook.getContentContainer().getChildByName("house");
        return ((TextureSprite) house.getChildByName("body")).getTexture().getBaseTexture().getPath();
    }

    @Test
    public void theVillageShowsOnTheLauncherAndSwapsItsSpritesWithTheSeason() throws Exception {
        AppRenderer renderer = StageTesting.launch(StageTesting.londonHome(NativeLandscapeId.VILLAGE));
        YoStage yoStage = renderer.getYoStage();
        // July is set before the landscape loads, so the first atlas is the summer one.
        setDate(yoStage, Calendar.JULY);
        StageTesting.drawUntil(renderer, () -> yoStage.getLandscape() != null);
        VillageLandscape village = (VillageLandscape) yoStage.getLandscape();
        LandscapePart seasonBook = village.getLand().children.get(0);
        renderer.onDrawFrame(null);

        // The dump of the whole display tree is printed and must hold each named object in quotes.
        String tree = StageTesting.dump(renderer.rootContainer);
        System.out.println(tree);
        for (String name : new String[]{"hill1_mc", "hill4_mc", "trees", "house", "pondTop", "dog", "burdock1"}) {
            assertTrue(name, tree.contains('"' + name + '"'));
        }
        assertEquals("landscape/village/summer/atlas.png", houseAtlas(seasonBook));

        // For each month, frames are drawn until the house atlas path contains that month's season
        // id; October ends in autumn.
        for (int month : new int[]{Calendar.JANUARY, Calendar.APRIL, Calendar.OCTOBER}) {
            setDate(yoStage, month);
            String season = yoStage.getModel().day.seasonId;
            StageTesting.drawUntil(renderer, () -> houseAtlas(seasonBook).contains(season));
        }
        assertEquals("autumn", yoStage.getModel().day.seasonId);
    }

    @Test
    public void withMoscowsWeatherEveryPositionOnTheVillageIsANumber() throws Exception {
        // The location JSON sets a Moscow home at a UTC offset of 3 with the village landscape.
        AppRenderer renderer = StageTesting.launch("{\"locationManager\": {\"homeId\": \"524901\", \"infos\": {\"524901\": {\"server\": {\"id\": \"524901\","
                + " \"name\": \"Moscow\", \"path\": \"2017370/524894/524901\", \"lat\": 55.75, \"lon\": 37.62, \"utcOffset\": 3},"
                + " \"landscape\": \"" + NativeLandscapeId.VILLAGE + "\"}}}}");
        // Frames are drawn until a balloon_ object appears, then three more before the dump is
        // checked for NaN.
        StageTesting.drawUntil(renderer, () -> StageTesting.dump(renderer.rootContainer).contains("\"balloon_"));
        for (int i = 0; i < 3; i++) renderer.onDrawFrame(null);
        assertFalse(StageTesting.dump(renderer.rootContainer).contains("NaN"));
    }

    private static void setDate(YoStage yoStage, int month) {
        // Noon UTC in the middle of the given month, committed to the model's moment.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(2024, month, 15, 12, 0, 0);
        yoStage.getModel().momentModel.moment.setTimeMs(c.getTimeInMillis());
        yoStage.getModel().momentModel.moment.commit();
    }
}
