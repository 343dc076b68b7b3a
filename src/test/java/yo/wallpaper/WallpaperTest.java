/*
 * Robolectric tests of the live wallpaper engine. GLES20 calls are recorded by a shadow, and
 * frames are drawn by calling the renderer directly, as the GL thread does. Each test writes
 * options through restart, builds the engine as Android would in open, and draws frames until the
 * stage shows what the test expects. The tests cover the first landscape shown, option changes and
 * random rotation, home and selected-location changes, a first start with no home, and pausing and
 * resuming. They also cover listener cleanup on destroy and a home change queued as the surface
 * goes away.
 */
package yo.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.render.RecordingGLES20;
import landscape.url.LandscapeUrls;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Moment;
import yo.app.MainActivity;
import yo.app.MainActivityTest;
import yo.host.Host;
import yo.host.RandomLandscapeStore;
import yo.host.core.LocationMomentChannel;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.wallpaper.scene.StageHolder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class WallpaperTest {
    /**
     * Server URLs of two landscapes: London and Berlin map to meadow, Paris to pond.
     */
    private static final String MEADOW = LandscapeUrls.getLandscapeUrl("meadow");
    private static final String POND = LandscapeUrls.getLandscapeUrl("pond");
    private static final String PARIS = "2988507";
    private static final String BERLIN = "2950159";

    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    private Wallpaper.WallpaperEngine engine;
    private WallpaperRenderer renderer;

    /** Home London (meadow), Paris (pond) and Berlin (meadow) known; the wallpaper's options. */
    private static void restart(JSONObject wallpaper) throws Exception {
        // Starts from StageTesting's options with London as home on meadow. It then adds Paris and
        // Berlin to the location manager's infos, each with its server data and landscape.
        JSONObject options = new JSONObject(StageTesting.londonHome(MEADOW));
        JSONObject infos = options.getJSONObject("locationManager").getJSONObject("infos");
        infos.put(PARIS, new JSONObject("{\"server\": {\"id\": \"" + PARIS + "\", \"path\": \"3017382/3012874/" + PARIS
                + "\", \"lat\": 48.85, \"lon\": 2.35, \"utcOffset\": 1}, \"landscape\": \"" + POND + "\"}"));
        infos.put(BERLIN, new JSONObject("{\"server\": {\"id\": \"" + BERLIN + "\", \"path\": \"2921044/2950157/" + BERLIN
                + "\", \"lat\": 52.52, \"lon\": 13.41, \"utcOffset\": 1}, \"landscape\": \"" + MEADOW + "\"}"));
        // The given object becomes the whole wallpaper section of the options.
        options.put("wallpaper", wallpaper);
        StageTesting.restart(options.toString());
        // "#random" picks from the collection: the landscapes earlier tests added (their servers gone) go
        shadowOf(Looper.getMainLooper()).idle();
        // Every non-native info whose id is not under LandscapeUrls.serverUrl is removed. That
        // leaves only built-in and server landscapes to pick from.
        for (LandscapeInfo info : LandscapeInfoCollection.INSTANCE.getAll()) {
            if (!info.isNative() && !info.getId().startsWith(LandscapeUrls.serverUrl)) LandscapeInfoCollection.remove(info.getId());
        }
    }

    /** Android makes the engine and shows it; the test draws frames as the GL thread does until the wait screen is gone. */
    private YoStage start() throws Exception {
        open();
        // Draws until the wait screen is hidden, then five more rounds so the stage settles.
        StageTesting.drawUntil(renderer, () -> !engine.getStageHolder().waitScreen.isVisible());
        frames();
        return engine.getStageHolder().stageHost.stage;
    }

    /** Android makes the engine and shows it, and the GL surface is made. */
    private void open() throws Exception {
        // setupService creates the Wallpaper service. Its engine then gets the create, surface and
        // visibility calls in that order, at 800 by 600.
        engine = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 800, 600);
        engine.onVisibilityChanged(true);
        renderer = engine.getRenderer();
        // The renderer's surface callbacks are called here by hand, with null GL arguments.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
    }

    private void showsUntil(YoStage stage, String landscapeId) throws InterruptedException {
        // Keeps drawing while the landscape is null or has another id.
        StageTesting.drawUntil(renderer, () -> stage.getLandscape() != null && landscapeId.equals(stage.getLandscape().info.getId()));
    }

    private void frames() {
        // Alternates a main-looper idle with one drawn frame, five times.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            renderer.onDrawFrame(null);
        }
    }

    /** An hour has passed since the store's pick. */
    private static void rotationDue(RandomLandscapeStore store) throws Exception {
        JSONObject json = new JSONObject();
        store.writeJson(json);
        // The store is written to JSON, its timestamp moved back by ROTATION_INTERVAL_MS, and read
        // back, so the last pick looks one interval old. For example, 10,000,000 with an interval
        // of 3,600,000 becomes 6,400,000.
        store.readJson(json.put("timestamp", json.getLong("timestamp") - RandomLandscapeStore.ROTATION_INTERVAL_MS));
    }

    private static void setOption(String key, Object value) throws Exception {
        Options options = Options.getWrite();
        // Edits the wallpaper JSON in place, then invalidates the options so the change takes
        // effect.
        options.getJson().getJSONObject("wallpaper").put(key, value);
        options.invalidate();
    }

    @Test
    public void theEngineShowsTheHomeLandscapeOnceTheWaitScreenHasFadedOut() throws Exception {
        restart(new JSONObject());
        YoStage stage = start();
        String tree = StageTesting.dump(renderer.rootContainer);
        // The dump must list the photo landscape before the wait screen. The tree text is the
        // failure message.
        assertTrue(tree, tree.indexOf("PhotoLandscape") < tree.indexOf("WaitScreen"));
        assertEquals(MEADOW, stage.getLandscape().info.getId());
        assertTrue(stage.isVisible());
        // With no landscapeId option, the home London, id 2643743, decides both the landscape and
        // the moment model.
        assertEquals("2643743", stage.getModel().momentModel.getResolvedId());
    }

    @Test
    public void theStageShowsFirstTheLandscapeOfItsOptionsWithNoLauncherControls() throws Exception {
        restart(new JSONObject().put("landscapeId", POND));
        YoStage stage = start();
        assertEquals(POND, stage.getLandscape().info.getId());
        String tree = StageTesting.dump(renderer.rootContainer);
        // The launcher's forecast panel and time bar must be absent from the rendered tree.
        assertFalse(tree, tree.contains("ForecastPanel") || tree.contains("TimeBar"));
    }

    @Test
    public void theOptionsLandscapeReplacesTheShownOneAndRandomRotatesOnlyWhileVisible() throws Exception {
        restart(new JSONObject());
        YoStage stage = start();
        setOption("landscapeId", POND);
        showsUntil(stage, POND);
        // A JSON null clears the option, so the home's meadow comes back.
        setOption("landscapeId", JSONObject.NULL);
        showsUntil(stage, MEADOW);

        RandomLandscapeStore store = Host.geti().getLandscapeResolver().getRandomStore();
        setOption("landscapeId", "#random");
        // The store's current pick is read after #random is set, and the stage must reach it.
        String first = store.getLandscapeId();
        showsUntil(stage, first);
        rotationDue(store);
        // Once rotation is due, update must pick a landscape different from the first.
        store.update();
        String second = store.getLandscapeId();
        assertNotEquals(first, second);
        showsUntil(stage, second);

        // While hidden, even with rotation due and the dimming option changed, the store keeps its
        // pick and the stage keeps its landscape. Becoming visible again rotates at once.
        engine.onVisibilityChanged(false);
        rotationDue(store);
        setOption("dimming", 0.1);
        frames();
        assertEquals(second, store.getLandscapeId());
        assertEquals(second, stage.getLandscape().info.getId());
        engine.onVisibilityChanged(true);
        String third = store.getLandscapeId();
        assertNotEquals(second, third);
        showsUntil(stage, third);
    }

    @Test
    public void aNewHomeAndANewLocationSelectedAreFollowedAndAnOlderSelectionGivesWay() throws Exception {
        restart(new JSONObject());
        YoStage stage = start();
        LocationManager manager = Host.geti().getModel().getLocationManager();
        // A fixed home of Paris brings its pond landscape and its id to the moment model.
        manager.setFixedHomeId(PARIS);
        manager.apply();
        showsUntil(stage, POND);
        StageTesting.drawUntil(renderer, () -> PARIS.equals(stage.getModel().momentModel.getResolvedId()));

        LocationMomentChannel channel = Host.geti().getLocationMomentChannel();
        // Two selections in a row, London then Berlin. The newer one, Berlin, must win, and the
        // weather request follows it.
        channel.setLocation("2643743", new Moment());
        frames();
        channel.setLocation(BERLIN, new Moment());
        showsUntil(stage, MEADOW);
        StageTesting.drawUntil(renderer, () -> BERLIN.equals(stage.getModel().momentModel.getResolvedId()));
        assertEquals(BERLIN, engine.getLocationWeather().getWeatherRequest().getLocationId());
    }

    @Test
    public void onAFreshInstallTheWallpaperWaitsWithAnEmptyStageUntilTheLaunchersFirstStartPicksTheHome() throws Exception {
        // restart is skipped, so the options carry none of the homes that restart sets up.
        open();
        StageHolder stageHolder = engine.getStageHolder();
        YoStage stage = stageHolder.stageHost.stage;
        // After 2000 rounds of idling and drawing, the wait screen is still up and no landscape
        // has loaded.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            renderer.onDrawFrame(null);
        }
        assertTrue(stageHolder.waitScreen.isVisible());
        assertNull(stage.getLandscape());

        // The launcher's first start picks moscow as home. The wallpaper must then show the
        // landscape resolved for id 524901.
        MainActivityTest.pickFirstHome(Robolectric.buildActivity(MainActivity.class).setup().get(), "moscow");
        StageTesting.drawUntil(renderer, () -> !stageHolder.waitScreen.isVisible() && stage.getLandscape() != null
                && "524901".equals(stage.getModel().momentModel.getResolvedId()));
        assertEquals(Host.geti().getLandscapeResolver().resolveLocationLandscape("524901"), stage.getLandscape().info.getId());
        assertSame(Location2.get("524901"), stage.getModel().getLocation().getInfo());
        frames();
    }

    @Test
    public void pausedTheWallpaperIsNotDimmedAndSleepsAndResumedItIsDimmedAgainAndRenders() throws Exception {
        restart(new JSONObject().put("dimming", 0.4));
        YoStage stage = start();
        DisplayObject dimmer = renderer.rootContainer.getChildByName("dimmer");
        // The dimming of 0.4 becomes the alpha of the root's child named dimmer. While visible,
        // the GL view renders continuously.
        assertEquals(0.4f, dimmer.getAlpha(), 0f);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, engine.glSurfaceView.getRenderMode());

        // Hidden: the dimmer is hidden, rendering happens only when dirty, and the model stops
        // playing. Showing the wallpaper again restores all three.
        engine.onVisibilityChanged(false);
        frames();
        assertFalse(dimmer.isVisible());
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, engine.glSurfaceView.getRenderMode());
        assertFalse(stage.getModel().isPlay());

        engine.onVisibilityChanged(true);
        frames();
        assertEquals(0.4f, dimmer.getAlpha(), 0f);
        assertTrue(dimmer.isVisible());
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, engine.glSurfaceView.getRenderMode());
        assertTrue(stage.getModel().isPlay());
    }

    @Test
    public void onceTheEngineIsDestroyedNoListenerOfTheControllerRemains() throws Exception {
        restart(new JSONObject().put("landscapeId", "#random"));
        start();
        frames();
        // The signals the controller subscribes to. Each must have a controller listener before
        // destroy and none after.
        List<Signal<?>> signals = Arrays.asList(Location2.get("2643743").onChange, Host.geti().getModel().getLocationManager().onChange,
                Options.getRead().onChange, Host.geti().getLandscapeResolver().getRandomStore().onChange,
                Host.geti().getLocationMomentChannel().onMomentChange);
        for (Signal<?> signal : signals) {
            assertTrue(controllerListeners(signal) > 0);
        }
        // The location manager's signal also carries exactly one MomentModel listener, which must
        // go as well.
        assertEquals(1, StageTesting.listeners(signals.get(1), MomentModel.class));
        engine.onDestroy();
        // runGlEvents runs what the GL view's queue holds after destroy, and the main looper is
        // then idled.
        runGlEvents(engine.glSurfaceView);
        shadowOf(Looper.getMainLooper()).idle();
        for (Signal<?> signal : signals) {
            assertEquals(0, controllerListeners(signal));
        }
        assertNull(renderer.rootContainer);
        assertEquals(0, StageTesting.listeners(signals.get(1), MomentModel.class));
    }

    @Test
    public void aHomeLandscapeChangeWhoseCheckIsQueuedWhenTheSurfaceGoesIsDropped() throws Exception {
        restart(new JSONObject());
        YoStage stage = start();
        LocationInfo home = Location2.get("2643743");
        // The home's landscape becomes pond, then the surface is destroyed before any frame runs.
        // The stage must keep meadow.
        home.setLandscapeId(POND);
        home.apply();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        frames();
        assertEquals(MEADOW, stage.getLandscape().info.getId());
    }

    /** Runs what was queued for the GL view's thread, which has ended (here it has no EGL), as that thread would have. */
    private static void runGlEvents(GLSurfaceView view) throws Exception {
        // Reflection reads GLSurfaceView's private mGLThread and that thread's mEventQueue list.
        Field thread = GLSurfaceView.class.getDeclaredField("mGLThread");
        thread.setAccessible(true);
        Field queue = thread.getType().getDeclaredField("mEventQueue");
        queue.setAccessible(true);
        List<?> events = (List<?>) queue.get(thread.get(view));
        while (!events.isEmpty()) ((Runnable) events.remove(0)).run();
    }

    private static int controllerListeners(Signal<?> signal) throws Exception {
        // Counts the signal's listeners that belong to WallpaperController.
        return StageTesting.listeners(signal, WallpaperController.class);
    }
}
