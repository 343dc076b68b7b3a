/*
 * Boots the app's stage on Robolectric with native graphics, GL calls recorded by RecordingGLES20
 * and the servers rule, at a home in Berlin whose weather is a thunderstorm. berlinHome builds the
 * options JSON, launch draws frames until the seasonal village and the thunder are in place, and
 * horsePart reaches a horse part through reflection. The tests check the landscape's parts,
 * horses, lightning shot and storm sounds. They also check that pausing works with no sound
 * manager, and that picking the seasonal village in the landscape organizer makes the stage show
 * it.
 */
package app.landscape.seasonal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Map;

import android.media.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.core.landscape.builtin.NativeLandscapeId;
import app.render.RecordingGLES20;
import yo.app.AppRenderer;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.sky.lightening.Lightening;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class SeasonalLandscapeTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    /** Options whose home is Berlin, in a thunderstorm (stubs/data/weather/2950159.properties), showing the landscape. */
    public static String berlinHome(String landscapeId) {
        // The home id, the key of its info and the server id are all the same, and the info's
        // landscape field names the landscape to show.
        return "{\"locationManager\": {\"homeId\": \"2950159\", \"infos\": {\"2950159\": {\"server\": {\"id\": \"2950159\","
                + " \"name\": \"Berlin\", \"path\": \"2921044/2950157/2950159\", \"lat\": 52.52, \"lon\": 13.41, \"utcOffset\": 1},"
                + " \"landscape\": \"" + landscapeId + "\"}}}}";
    }

    /** The launcher's renderer once the seasonal village shows with its horses. */
    public static AppRenderer launch() throws Exception {
        AppRenderer renderer = StageTesting.launch(berlinHome(NativeLandscapeId.VILLAGE2));
        YoStage yoStage = renderer.getYoStage();
        // Frames are drawn until the seasonal landscape has replaced the first one and the weather
        // reports thunder, so the tests start in the storm.
        StageTesting.drawUntil(renderer, () -> yoStage.getLandscape() instanceof SeasonalLandscape
                && yoStage.getModel().getWeather().sky.thunder.getValue());
        return renderer;
    }

    public static WalkingHorsePart horsePart(AppRenderer renderer, int index) throws Exception {
        // The private horseHostPart field is read through reflection; its children are taken by
        // index and cast to WalkingHorsePart.
        Field f = SeasonalLandscape.class.getDeclaredField("horseHostPart");
        f.setAccessible(true);
        return (WalkingHorsePart) ((LandscapePart) f.get(renderer.getYoStage().getLandscape())).children.get(index);
    }

    @Test
    public void theSeasonalVillageLoadsWithItsPartsItsShotShowsLightningAndItsSoundFollowsTheStorm() throws Exception {
        // the players play any sound file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AppRenderer renderer = launch();
        SeasonalLandscape landscape = (SeasonalLandscape) renderer.getYoStage().getLandscape();
        renderer.onDrawFrame(null);
        String tree = StageTesting.dump(renderer.rootContainer);
        for (String name : new String[]{"trees_mc", "house_mc", "houseSmoke", "singleTreeContainer_mc", "ground_mc", "burdock1"}) {
            // The name is looked for in quotes so that it cannot match inside a longer name in the
            // dump.
            assertTrue(name, tree.contains('"' + name + '"'));
        }
        for (int i = 0; i < 3; i++) {
            assertNotNull(horsePart(renderer, i).getHorse().getStage());
        }
        assertEquals(1, horsePart(renderer, 1).getHorse().getRole());

        // shot "10" shows two bolts once the lightning is preloaded
        LighteningBox box = landscape.getView().skyPart.getSkyView().lightening;
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] shot = {false};
        landscape.setupScreenshot("10", () -> shot[0] = true);
        StageTesting.drawUntil(renderer, () -> shot[0]);
        assertTrue(box.getChildren().get(0) instanceof Lightening);
        assertEquals(2, box.getChildren().size());

        Field f = SeasonalLandscape.class.getDeclaredField("soundController");
        f.setAccessible(true);
        Field p = SoundController.class.getDeclaredField("players");
        p.setAccessible(true);
        // The sound controller's players map, keyed by sound name, is read through two private
        // fields.
        Map<String, MediaPlayer> players = (Map<String, MediaPlayer>) p.get(f.get(landscape));
        float volume = renderer.getYoStage().getModel().soundManager.getVolume();
        // In the storm, rain plays at the sound manager's full volume, wind plays above 30 percent
        // of it, and there is no birds player.
        assertEquals(volume, shadowOf(players.get("rain")).getLeftVolume(), 0f);
        assertTrue(players.toString(), shadowOf(players.get("wind")).getLeftVolume() > 0.3f * volume);
        assertFalse(players.containsKey("birds"));

        renderer.getYoStage().getModel().setPlay(false);
        // Pausing the model drops every player.
        assertTrue(players.isEmpty());
    }

    @Test
    public void withNoSoundManagerItStillPausesAndPlays() throws Exception {
        StageTesting.restart(berlinHome(NativeLandscapeId.VILLAGE2));
        AppRenderer renderer = StageTesting.renderer();
        // Cleared before drawing the frames that bring in the seasonal landscape; the test passes
        // if pausing, playing and one more frame throw nothing.
        renderer.getYoStage().getModel().soundManager = null;
        StageTesting.drawUntil(renderer, () -> renderer.getYoStage().getLandscape() instanceof SeasonalLandscape);

        renderer.getYoStage().getModel().setPlay(false);
        renderer.getYoStage().getModel().setPlay(true);
        renderer.onDrawFrame(null);
    }

    @Test
    public void theOrganizerOffersTheSeasonalVillageAndChoosingItShowsIt() throws Exception {
        // The home starts on the plain village, so choosing the seasonal one is a change the stage
        // must follow.
        StageTesting.restart(berlinHome(NativeLandscapeId.VILLAGE));
        Intent intent = new Intent().putExtra("extra_landscape_selection_mode", true);
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        ListView landscapes = (ListView) ((ViewGroup) organizer.findViewById(android.R.id.content)).getChildAt(0);
        // The second row of the list is expected to be the seasonal village.
        landscapes.performItemClick(null, 1, 1);
        String chosen = shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId");
        assertEquals(NativeLandscapeId.VILLAGE2, chosen);
        // As the location's properties bind it.
        LocationInfo home = Location2.get("2950159");
        home.setLandscapeId(chosen);
        home.apply();
        AppRenderer renderer = StageTesting.renderer();
        StageTesting.drawUntil(renderer, () -> renderer.getYoStage().getLandscape() instanceof SeasonalLandscape);
    }
}
