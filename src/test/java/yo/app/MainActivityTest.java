/*
 * Runs the launcher activity under Robolectric, with GL calls recorded by the RecordingGLES20
 * shadow. On a first start with no home, the launcher opens the location search for a result. The
 * tests pick a place and expect it to become and stay the home, or cancel and expect the launcher
 * to finish and the next start to ask again. A last test checks that the renderer draws the stage
 * and that destroying the activity drops the stage's listeners on the home.
 */
package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import app.render.RecordingGLES20;
import app.render.SceneStage;
import rs.lib.mp.event.Signal;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class MainActivityTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    /** The search the launcher opened for a result: the first start's home search, with its hint. */
    private static Intent homeSearch(MainActivity launcher) {
        // The shadow hands out started activities one at a time, so each call takes the next one
        // the launcher started for a result.
        Intent search = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(LocationSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // The flag defaults to false when it is absent, so only a first-start home search passes.
        assertTrue(search.getBooleanExtra("initialHomeSearch", false));
        return search;
    }

    /** The first start's home search: the query typed, its one result picked and handed back to the launcher. */
    public static LocationSearchActivity pickFirstHome(MainActivity launcher, String query) throws InterruptedException {
        Intent search = homeSearch(launcher);
        LocationSearchActivity searchScreen = Robolectric.buildActivity(LocationSearchActivity.class, search).setup().get();
        ((SearchView) searchScreen.findViewById(R.id.search_view)).setQuery(query, true);
        ListView list = searchScreen.findViewById(R.id.search_list);
        // The main looper is run until the list holds exactly one row; the query is expected to
        // give a single match.
        StageTesting.idleUntil(() -> list.getCount() == 1);
        // Clicks row 0; the view argument may be null because only the position is needed.
        list.performItemClick(null, 0, 0);
        StageTesting.idleUntil(searchScreen::isFinishing);
        // Robolectric does not deliver results by itself, so the search screen's result code and
        // data are handed to the launcher as onActivityResult would get them.
        shadowOf(launcher).receiveResult(search, shadowOf(searchScreen).getResultCode(), shadowOf(searchScreen).getResultIntent());
        return searchScreen;
    }

    @Test
    public void aFirstStartAsksForAHomeAndThePickedPlaceShowsAndStaysTheHome() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRenderer renderer = launcher.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        YoStage stage = renderer.getYoStage();
        // Twenty frames with the looper idled between them; with no home picked yet, no landscape
        // is expected.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            renderer.onDrawFrame(null);
        }
        assertNull(stage.getLandscape());
        LocationSearchActivity searchScreen = pickFirstHome(launcher, "sydney");
        assertEquals("To get started, pick your home location", ((TextView) searchScreen.findViewById(R.id.hintLabel)).getText().toString());

        // Waits until Sydney's id is resolved, a landscape is on the stage, and both the panel and
        // the time bar are visible.
        StageTesting.drawUntil(renderer, () -> "2147714".equals(stage.getModel().momentModel.getResolvedId()) && stage.getLandscape() != null
                && renderer.getStageUi().getPanel().isVisible() && renderer.getStageUi().getTimeBar().isVisible());
        assertEquals("Sydney", Location2.get("2147714").getName());

        // Restarts over the options the app saved, so the home is expected to survive.
        StageTesting.restart(StageTesting.savedOptions());
        assertEquals("2147714", Host.geti().getModel().getLocationManager().resolveId(LocationManager.HOME));
    }

    @Test
    public void backFromTheFirstHomeSearchWithNoPlaceEndsTheLauncherAndTheNextStartAsksAgain() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A canceled result with no data is what going back from the search gives.
        shadowOf(launcher).receiveResult(homeSearch(launcher), Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(next.isFinishing());
        // The new launcher passes the same first-start search checks.
        homeSearch(next);
    }


    @Test
    public void theLauncherScreenOpensAndItsRendererDrawsTheStageUntilDestroyed() throws Exception {
        // A launcher intent for the app's package; the package manager is expected to resolve it
        // to MainActivity first.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("yo.app");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = launcher.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        AppRenderer renderer = activity.getRenderer();
        // An array, so the listener lambda can change the count.
        int[] frames = {0};
        renderer.postRenderEvent.add(e -> frames[0]++);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        // Clears the GL calls recorded during surface setup, so only this frame's draws count;
        // with no landscape, none are expected.
        RecordingGLES20.reset();
        renderer.onDrawFrame(null);

        assertEquals(1, frames[0]);
        SceneStage stage = (SceneStage) renderer.rootContainer;
        assertSame(renderer, stage.getRenderer());
        assertEquals(800, stage.getWidth());
        assertEquals(600, stage.getHeight());
        // the stage holds the YoStage, without a landscape yet
        assertEquals(1, stage.getChildren().size());
        assertTrue(stage.getChildAt(0) instanceof YoStage);
        assertNull(((YoStage) stage.getChildAt(0)).getLandscape());
        assertEquals(0, RecordingGLES20.draws.size());

        // destroyed, the renderer is disposed on the GL thread and its stage stops following the home
        Signal<?> home = Host.geti().getModel().getLocationManager().onChange;
        // Lets pending main-looper work run, so that exactly one MomentModel listener is on the
        // home's change signal.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, StageTesting.listeners(home, MomentModel.class));
        launcher.pause().stop().destroy();
        // Disposal runs on the GL thread and does not finish at once, so the test polls until the
        // root container is gone and no MomentModel or Location listener is left.
        StageTesting.idleUntil(() -> renderer.rootContainer == null
                && StageTesting.listeners(home, MomentModel.class) + StageTesting.listeners(home, Location.class) == 0);
    }
}
