/*
 * Drives a live wallpaper's scene. It picks the location and landscape to show, keeps them in step
 * with options, location, weather and moment changes, and turns pause, resume and the animation
 * setting into render mode, dimming and sleep requests. Work is split between the app main thread,
 * where options, location records and landscape ids are read, and the wallpaper's thread
 * controller, where the stage, select tasks and rendering are touched. Most steps hop between the
 * two with post or runOrQueue and check disposed again on arrival. Startup runs init, then
 * setLandscape, whose wait-screen fade-out leads to setupListeners and then onLocationLoaded.
 * onLocationLoaded sets started, after which pause and resume take effect. A landscape is chosen
 * by resolveLandscape, then applyLocation, then either atomicSelectLocation or selectLandscape,
 * with at most one task of each kind held in a field.
 */
package yo.wallpaper;

import android.opengl.GLSurfaceView;

import kotlin.Unit;

import app.core.AppHost;
import app.core.Log;

import rs.lib.mp.RsRunnable;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Threads;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.Moment;
import rs.lib.util.StringUtil;

import stage.landscape.binding.LandscapeBinder;

import yo.host.Host;
import yo.host.LandscapeResolver;
import yo.host.MomentChangeEvent;
import yo.host.RandomLandscapeStore;
import yo.host.core.LocationMomentChannel;
import yo.host.core.SelectLocationTask;
import yo.host.core.StateStore;
import yo.host.render.SceneHost;
import yo.host.render.SleepControl;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.Location2;
import weather.model.WeatherRequest;
import yo.wallpaper.model.LocationWeather;
import yo.wallpaper.model.WallpaperOptions;
import yo.wallpaper.scene.SceneController;
import yo.wallpaper.scene.StageHolder;

public class WallpaperController {
    /**
     * Static flag shared by every instance; it gates only the extra info logs in the constructor,
     * the pause and resume sleep steps and dispose.
     */
    public static boolean debugLog;
    private Wallpaper.WallpaperEngine wallpaper;
    /**
     * Created in the constructor. pause, resume and dispose switch it on and off, refreshState
     * sets its mode, and getState exposes it.
     */
    private StateStore stateStore;
    private RenderController renderController;
    private SceneController sceneController;
    /**
     * Kept in a field so the same callback is passed to every fadeOut; its flag is ignored, and
     * each finish leads to setupListeners.
     */
    private WaitScreen.FinishCallback waitFinishCallback = isFirst -> onWaitFinished(isFirst);
    /**
     * Location task in flight on the wallpaper thread, or null. While it is set, applyLocation
     * compares against its location id and skips landscape changes. The finish listener clears it
     * only when the finishing task is still this one.
     */
    private SelectLocationTask selectLocationTask;
    /**
     * Landscape task in flight, or null. applyLocation and checkLandscape treat its landscape id
     * as the current one, so a landscape that is already loading is not requested twice.
     */
    private YoStageLandscapeSelectTask landscapeSelectTask;
    /**
     * Registered on the LocationManager in onLocationLoaded; any change re-resolves location and
     * landscape without waiting for a fade-out.
     */
    private EventListener<Event> locationUpdateListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            WallpaperController.this.resolveLandscape(false);
        }
    };
    /**
     * Registered on whichever LocationInfo is current. On change it resolves a concrete landscape
     * id on the calling thread, then compares it with the stage on the wallpaper thread.
     */
    private EventListener<Event> homeLandscapeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            String landscapeId = WallpaperOptions.INSTANCE.getLandscapeId();
            LandscapeResolver resolver = Host.geti().getLandscapeResolver();
            // A non-null landscape option goes through random resolution; otherwise the home
            // location's landscape is used. checkLandscape throws on any id still starting with
            // "#".
            String homeLandscapeId = landscapeId != null ? resolver.resolveRandomLandscape(landscapeId) : resolver.resolveLocationLandscape("#home");
            WallpaperController.this.wallpaper.getThreadController().post(new RsRunnable() {
                @Override
                public void run() {
                    // The post can run after dispose, once the engine reference is gone.
                    if (WallpaperController.this.disposed) {
                        return;
                    }
                    WallpaperController.this.checkLandscape(homeLandscapeId);
                }
            });
        }
    };
    /**
     * LocationInfo that homeLandscapeListener is attached to. startLocationSelection swaps it so
     * only one location is observed at a time, and dispose clears it.
     */
    private LocationInfo currentLocation;
    /**
     * Location id last pushed by the moment channel. When it is null, resolveLandscape and
     * setLandscape fall back to "#home". Nothing resets it, so later resolutions keep targeting
     * it.
     */
    private String pendingLocationId;
    /**
     * Added to the scene host's state-change event; it reacts to nothing.
     */
    private EventListener<Event> emptyListener = event -> {
    };
    /**
     * Turns scene render requests into a GL redraw, which is what drives frames while render mode
     * is RENDERMODE_WHEN_DIRTY.
     */
    private EventListener<Event> renderListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            WallpaperController.this.wallpaper.glSurfaceView.requestRender();
        }
    };
    /**
     * Set at the end of onLocationLoaded; until then pause and resume return at once.
     */
    private boolean started = false;
    private LandscapeBinder landscapeBinder;
    private boolean landscapeSet = false;
    private boolean disposed = false;
    /**
     * Watches the weather request. Only a delta flagged switched triggers re-resolution, which is
     * posted to the main thread where the resolver is used.
     */
    private EventListener<Event> locationAvailableListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (WallpaperController.this.disposed) {
                return;
            }
            // Expects every event on the weather request's onChange to be a DeltaEvent carrying a
            // LocationDelta; any other event fails this cast.
            LocationDelta delta = (LocationDelta) ((DeltaEvent) event).delta;
            if (delta.switched) {
                AppHost.getInstance().mainThread.post(new RsRunnable() {
                    @Override
                    public void run() {
                        if (WallpaperController.this.disposed) {
                            return;
                        }
                        WallpaperController.this.resolveLandscape(false);
                    }
                });
            }
        }
    };
    /**
     * Current state of the animation enabled user setting.
     */
    private boolean animationEnabled = true;
    /**
     * Attached only while the selected landscape is "#random" and the wallpaper is not paused (see
     * resolveLandscape, setLandscape and pause). A new random pick re-resolves the landscape.
     */
    private final EventListener<Event> randomLandscapeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Log.info("onRandomLandscapeChange(), currentId=" + Host.geti().getLandscapeResolver().getRandomStore().getLandscapeId());
            WallpaperController.this.resolveLandscape(false);
        }
    };
    /**
     * An options edit re-applies mode, dimming, landscape and animation through refreshState.
     */
    private EventListener<Event> optionsChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (WallpaperController.this.disposed) {
                Log.error("WallpaperController is disposed, skipped");
                new RuntimeException("WallpaperController is disposed, skipped");
                return;
            }
            WallpaperController.this.refreshState();
        }
    };
    /**
     * The handler is posted to the wallpaper thread because it changes the moment model and the
     * select tasks that live there.
     */
    private EventListener<Event> momentChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            final MomentChangeEvent e = (MomentChangeEvent) event;
            WallpaperController.this.wallpaper.getThreadController().post(() -> handleMomentChange(e));
        }

        // Copies the broadcast moment into the local MomentModel, invalidates it and applies it.
        // It switches location only when the event's id matches neither the weather request's raw
        // id nor its resolved id. Example: request "#home" resolved to "123" with event "123"
        // gives no switch. Event "456" cancels the running task, sets pendingLocationId to "456"
        // and starts a selection without waiting for the fade-out.
        private Unit handleMomentChange(MomentChangeEvent e) {
            if (WallpaperController.this.disposed) return null;
            MomentModel model = WallpaperController.this.wallpaper.getLocationWeather().getMomentModel();
            model.moment.assign(e.moment);
            model.invalidateAll();
            model.apply();

            WeatherRequest weatherRequest = WallpaperController.this.wallpaper.getLocationWeather().getWeatherRequest();
            if (!StringUtil.equal(weatherRequest.getLocationId(), e.locationId) && !StringUtil.equal(weatherRequest.getResolvedId(), e.locationId)) {
                if (WallpaperController.this.selectLocationTask != null) {
                    WallpaperController.this.selectLocationTask.cancel();
                }
                WallpaperController.this.pendingLocationId = e.locationId;
                WallpaperController.this.atomicSelectLocation(e.locationId, false);
            }
            return null;
        }
    };

    /**
     * Only stores the engine and a fresh StateStore; init creates the scene and render controllers
     * later.
     */
    public WallpaperController(Wallpaper.WallpaperEngine wallpaper) {
        if (debugLog) Log.info("WallpaperController()");

        this.wallpaper = wallpaper;
        this.stateStore = new StateStore();
    }

    /**
     * Finish hook attached to each SelectLocationTask that startSelectLocation starts.
     */
    class SelectTaskFinishListener implements LoadTask.FinishCallback {
        @Override
        public void onFinish(TaskEvent event) {
            SelectLocationTask task = (SelectLocationTask) event.getTask();
            // A superseded task must not clear the field that now holds its replacement.
            if (task == WallpaperController.this.selectLocationTask) {
                WallpaperController.this.selectLocationTask = null;
            }
            // A cancelled or failed selection leaves the landscape untouched; only success goes
            // on.
            if (task.isCancelled() || task.getError() != null) {
                return;
            }
            // Tasks finish on the wallpaper thread, but resolveLandscape reads options and the
            // resolver on the main thread, hence the post.
            WallpaperController.this.wallpaper.getThreadController().assertThread();

            AppHost.getInstance().mainThread.post(new RsRunnable() {
                @Override
                public void run() {
                    if (WallpaperController.this.disposed) {
                        return;
                    }

                    // Passes waitFadeOut true down to any task this resolution queues on the scene
                    // host.
                    WallpaperController.this.resolveLandscape(true);
            }});
        }
    }

    /**
     * The end of the wait-screen fade-out is what starts the scene host and the location wiring.
     */
    private void onWaitFinished(boolean isFirst) {
        this.setupListeners();
    }

    /**
     * Runs on the wallpaper thread after the location wiring. If the engine was already paused
     * when started was set, sleep is requested here, because pause() before started did nothing.
     */
    private Unit onStart(boolean mainPaused) {
        if (this.disposed) return null;
        this.requestRender();
        SleepControl sleepControl = this.wallpaper.getSleepControl();
        if (mainPaused) {
            Log.info("onStart(), before requestSleep() because mainPaused");
            sleepControl.requestSleep();
        }
        return null;
    }

    /**
     * Runs on the wallpaper thread. The new task is queued on the scene host before any older task
     * is cancelled. The field then points at the new task, so the old task's finish listener will
     * not clear it.
     */
    private Unit startSelectLocation(StageHolder stageHolder, String locationId, String preloadLandscapeManifestId, boolean waitFadeOut) {
        if (this.disposed) return null;
        SelectLocationTask selectTask = new SelectLocationTask(stageHolder.stageHost.stage, locationId);
        selectTask.setPreloadLandscapeId(preloadLandscapeManifestId);
        sceneController.getSceneHost().addTask(selectTask, waitFadeOut);
        if (this.selectLocationTask != null) {
            Log.warn("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId);
            this.selectLocationTask.cancel();
        }
        this.selectLocationTask = selectTask;
        selectTask.onFinishCallback = new SelectTaskFinishListener();
        return null;
    }

    /**
     * Paired with onResumeWake: each pause requests sleep and each resume releases it, both after
     * refreshing the render mode.
     */
    private Unit onPauseSleep() {
        this.requestRender();
        SleepControl sleepControl = this.wallpaper.getSleepControl();
        if (debugLog) Log.info("onPause() before requestSleep()");
        sleepControl.requestSleep();
        return null;
    }

    private Unit onResumeWake() {
        this.requestRender();
        SleepControl sleepControl = this.wallpaper.getSleepControl();
        if (debugLog) Log.info("onResume() before releaseSleep()");
        sleepControl.releaseSleep();
        if (!this.landscapeSet) {
            return null;
        }
        return null;
    }

    /**
     * Runs on the main thread once the scene host has started. It attaches to the resolved
     * location record, the location manager and the weather request, and tells the moment channel
     * which location and Moment object to follow. It then sets started and hands the pause state
     * to onStart on the wallpaper thread.
     */
    private Unit onLocationLoaded(LocationManager locationManager, String locationId) {
        if (this.disposed) return null;
        LocationInfo locationInfo = Location2.get(locationManager.resolveId(locationId));
        locationInfo.onChange.add(this.homeLandscapeListener);
        this.currentLocation = locationInfo;
        locationManager.onChange.add(this.locationUpdateListener);
        WeatherRequest weatherRequest = this.wallpaper.getLocationWeather().getWeatherRequest();
        weatherRequest.onChange.add(this.locationAvailableListener);
        Moment moment = this.wallpaper.getLocationWeather().getMomentModel().moment;
        LocationMomentChannel channel = Host.geti().getLocationMomentChannel();
        if (channel != null) {
            channel.setLocation(locationId, moment);
        }
        this.started = true;
        // Captured here so onStart sees the pause state as it was when started was set.
        final boolean mainPaused = wallpaper.isPaused();
        wallpaper.getThreadController().post(() -> this.onStart(mainPaused));
        return null;
    }

    /**
     * Wallpaper-thread half of refreshState: invalidates the stage and applies the animation
     * setting.
     */
    private Unit refreshAfterLoad() {
        if (this.disposed) return null;
        this.wallpaper.getStageHolder().stageHost.invalidate();
        this.updateAnimationMode();
        return null;
    }

    /**
     * The scene host is started before locations are wired, and the location step is posted to the
     * main thread.
     */
    private void setupListeners() {
        if (this.disposed) {
            return;
        }
        SceneHost sceneHost = this.sceneController.getSceneHost();
        sceneHost.onStateChange.add(this.emptyListener);
        sceneHost.onRenderRequest.add(this.renderListener);
        sceneHost.start();
        final LocationManager locationManager = Host.geti().getModel().getLocationManager();
        AppHost.getInstance().mainThread.post(() -> {
            return this.onLocationLoaded(locationManager, "#home");
        });
    }

    /**
     * Must be called before setLandscape or any listener runs. dispose treats a null
     * sceneController as not initialized and then skips both controllers.
     */
    public void init() {
        this.sceneController = new SceneController(this);
        this.renderController = new RenderController(this);
    }

    /**
     * Turns the state store off, applies paused dimming and requests sleep on the wallpaper
     * thread. It also stops random-landscape updates, so a paused wallpaper does not follow new
     * random picks.
     */
    public void pause() {
        if (!started) return;

        this.stateStore.setEnabled(false);

        this.updateDimming();

        wallpaper.getThreadController().post(() -> this.onPauseSleep());

        // stop listening to random landscape changes
        RandomLandscapeStore randomStore = Host.geti().getLandscapeResolver().getRandomStore();
        if (randomStore.onChange.has(this.randomLandscapeListener)) {
            randomStore.onChange.remove(this.randomLandscapeListener);
        }
    }

    /**
     * The state store follows the animated option instead of simply turning on. The landscape is
     * re-resolved in case options or random picks changed while paused, which also re-attaches the
     * random listener.
     */
    public void resume() {
        if (!started) return;

        this.stateStore.setEnabled(WallpaperOptions.INSTANCE.isAnimated());

        this.updateDimming();

        this.resolveLandscape(false);

        // runOrQueue is used here while pause() uses post, so waking may run synchronously when
        // already on the wallpaper thread.
        wallpaper.getThreadController().runOrQueue(() -> this.onResumeWake());
    }

    /**
     * Effective dimming is the user option, or 0 while the engine is paused. Example: an option of
     * 0.4 gives 0.4 when visible and 0 when paused.
     */
    public void updateDimming() {
        float dimming = WallpaperOptions.INSTANCE.getDimming();
        if (wallpaper.isPaused()) { // paused?
            dimming = 0;
        }

        wallpaper.getRenderer().setDimming(dimming);
    }

    /**
     * Called on the wallpaper thread with the first landscape. It starts the scene controller,
     * subscribes to moment broadcasts, installs the landscape and binds it to the scene root, then
     * queues the fade-out that leads to setupListeners. The rest runs on the main thread: options
     * refresh, options subscription and random-store setup for the target location.
     */
    public void setLandscape(Landscape landscape) {
        this.landscapeSet = true;

        this.sceneController.start();

        LocationMomentChannel channel = Host.geti().getLocationMomentChannel();
        if (channel != null) {
            channel.onMomentChange.add(this.momentChangeListener);
        }


        StageHolder stageHolder = this.wallpaper.getStageHolder();
        YoStage stage = stageHolder.stageHost.stage;

        stage.setLandscape(landscape);

        this.landscapeBinder = new LandscapeBinder(stageHolder.getScene().getRoot(), stage);
        this.landscapeBinder.start();

        ThreadController threadController = this.wallpaper.getThreadController();
        threadController.assertThread();
        // Posted rather than called, so the fade-out starts only after this method returns.
        threadController.post(() -> this.fadeOutLandscape());

        String locationId = this.pendingLocationId;
        if (locationId == null) {
            locationId = "#home";
        }
        final String targetLocationId = locationId;
        AppHost.getInstance().mainThread.post(new RsRunnable() {
            @Override
            public void run() {
                if (WallpaperController.this.disposed) {
                    return;
                }

                WallpaperController.this.refreshState();

                Options.getRead().onChange.add(WallpaperController.this.optionsChangeListener);

                LandscapeResolver resolver = Host.geti().getLandscapeResolver();
                String landscapeId = resolver.resolveLocationId(targetLocationId);

                RandomLandscapeStore randomStore = resolver.getRandomStore();
                // Same rule as resolveLandscape: random picks are updated and followed only while
                // not paused.
                if ("#random".equals(landscapeId) && !wallpaper.isPaused()) {
                    randomStore.update();
                    if (!randomStore.onChange.has(WallpaperController.this.randomLandscapeListener)) {
                        randomStore.onChange.add(WallpaperController.this.randomLandscapeListener);
                    }
                }
            }
        });
    }

    /**
     * Cancels any running landscape task, starts a new one for the given id, then queues it on the
     * scene host.
     */
    public void selectLandscape(final String landscapeId, boolean waitFadeOut) {
        if (this.landscapeSelectTask != null) {
            this.landscapeSelectTask.cancel();
        }

        YoStage stage = this.wallpaper.getStageHolder().stageHost.stage;
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeId);
        this.landscapeSelectTask = task;
        task.onFinishCallback = event -> onSelectTaskFinished(event);
        task.start();

        // The field can only be null here if the finish callback, which clears it, already ran
        // inside start(); such a task is not queued.
        if (this.landscapeSelectTask == null) {
            return;
        }
        this.sceneController.getSceneHost().addTask(this.landscapeSelectTask, waitFadeOut);
    }

    /**
     * Null ids are dropped with a warning. The switch is split: record bookkeeping on the main
     * thread, then the task on the wallpaper thread.
     */
    public void atomicSelectLocation(String locationId, final boolean waitFadeOut) {
        if (locationId == null) {
            Log.warn("atomicSelectLocation(), locationId=null, skipped");
            return;
        }

        StageHolder stageHolder = this.wallpaper.getStageHolder();

        AppHost.getInstance().mainThread.runOrQueue(() -> this.startLocationSelection(locationId, stageHolder, waitFadeOut));
    }

    /**
     * Moves homeLandscapeListener from the old location record to the new one, so only the
     * selected location's landscape edits are followed. For "#home" the home landscape id is
     * resolved here and given to the task as its preload id; other ids get null.
     */
    private Unit startLocationSelection(String locationId, StageHolder stageHolder, boolean waitFadeOut) {
        if (this.disposed) return null;
        LocationInfo oldLocationInfo = this.currentLocation;
        if (oldLocationInfo != null) {
            oldLocationInfo.onChange.remove(this.homeLandscapeListener);
        }
        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        this.currentLocation = Location2.get(locationManager.resolveId(locationId));
        this.currentLocation.onChange.add(this.homeLandscapeListener);
        String preloadLandscapeManifestId = "#home".equals(locationId) ? Host.geti().getLandscapeResolver().resolveLocationLandscape("#home") : null;
        this.wallpaper.getThreadController().runOrQueue(() -> this.startSelectLocation(stageHolder, locationId, preloadLandscapeManifestId, waitFadeOut));
        return null;
    }

    /**
     * Sets disposed first, so every queued runnable that comes back to this controller returns
     * early. It then detaches each listener and cancels both task kinds. The engine reference is
     * dropped last because the cleanup above still reads its location weather.
     */
    public void dispose () {
        if (debugLog) Log.info( "WallpaperController.dispose()");
        this.disposed = true;

        if (this.landscapeBinder != null) {
            this.landscapeBinder.dispose();
        }

        LocationMomentChannel channel = Host.geti().getLocationMomentChannel();
        if (channel != null) {
            channel.onMomentChange.remove(momentChangeListener);
        }

        Options.getRead().onChange.remove(this.optionsChangeListener);

        // renderController is created together with sceneController in init, so one check covers
        // both.
        if(this.sceneController != null) {
            this.sceneController.dispose();
            this.renderController.dispose();
        }

        this.stateStore.setEnabled(false);

        if (this.landscapeSelectTask != null) {
            this.landscapeSelectTask.cancel();
            this.landscapeSelectTask = null;
        }

        if (this.selectLocationTask != null) {
            this.selectLocationTask.cancel();
            this.selectLocationTask = null;
        }

        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        locationManager.onChange.remove(this.locationUpdateListener);

        if (this.currentLocation != null) {
            this.currentLocation.onChange.remove(this.homeLandscapeListener);
            this.currentLocation = null;
        }

        LocationWeather weatherHolder = this.wallpaper.getLocationWeather();
        if (weatherHolder != null) {
            weatherHolder.getWeatherRequest().onChange.remove(this.locationAvailableListener);
        }

        RandomLandscapeStore randomStore = Host.geti().getLandscapeResolver().getRandomStore();
        if (randomStore.onChange.has(this.randomLandscapeListener)) {
            randomStore.onChange.remove(this.randomLandscapeListener);
        }

        this.wallpaper = null;
    }

    /**
     * Disposes the finished task whatever its outcome, cancelled or not.
     */
    private void onSelectTaskFinished(TaskEvent event) {
        // Only clears the field when the finishing task is still the current one.
        LoadTask task = event.getTask();
        task.dispose();
        if (task == this.landscapeSelectTask) {
            this.landscapeSelectTask = null;
        }
    }

    /**
     * Its callback continues startup in onWaitFinished.
     */
    private void fadeOutLandscape() {
        WaitScreen waitScreen = this.wallpaper.getStageHolder().waitScreen;
        waitScreen.fadeOut(this.waitFinishCallback);
    }

    /**
     * Asserts the caller is on its thread controller's thread. Renders continuously while
     * animation is on, otherwise only on request, then asks for one redraw so the new mode shows
     * at once.
     */
    private void requestRender() {
        Threads.getCurrentController().assertThread();
        GLSurfaceView view = this.wallpaper.glSurfaceView;
        view.setRenderMode(animationEnabled ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.requestRender();
    }

    /**
     * Acts only when the animated option differs from the cached flag, so repeated option events
     * do not stack sleep requests. Example: flag true and option false releases nothing, requests
     * sleep, pauses the render controller and switches to RENDERMODE_WHEN_DIRTY.
     */
    private void updateAnimationMode() {
        boolean animationEnabled = WallpaperOptions.INSTANCE.isAnimated();
        if (this.animationEnabled == animationEnabled) {
            return;
        }
        this.animationEnabled = animationEnabled;
        SleepControl sleepControl = this.wallpaper.getSleepControl();
        if (animationEnabled) {
            Log.info("updateAnimationMode() before releaseSleep()");
            sleepControl.releaseSleep();
        } else {
            Log.info("updateAnimationMode() before requestSleep()");
            sleepControl.requestSleep();
        }
        this.renderController.setPaused(!animationEnabled);
        this.requestRender();
    }

    /**
     * Runs on the main thread; its wallpaper-thread part goes through runOrQueue.
     */
    private void refreshState() {
        this.stateStore.setMode(WallpaperOptions.INSTANCE.getMode());
        this.updateDimming();
        this.resolveLandscape(false);
        wallpaper.getThreadController().runOrQueue(() -> this.refreshAfterLoad());
    }

    /**
     * Targets pendingLocationId, or "#home". A non-null landscape option overrides the location's
     * own landscape, and the result passes through resolveRandomLandscape. The comparison with
     * what is loaded happens later, on the wallpaper thread.
     */
    private void resolveLandscape(boolean waitFadeOut) {
        final String locationId = this.pendingLocationId != null ? this.pendingLocationId : "#home";
        if (locationId == null) {
            Log.warn("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
            return;
        }

        LandscapeResolver resolver = Host.geti().getLandscapeResolver();

        String currentLandscapeId = WallpaperOptions.INSTANCE.getLandscapeId();
        if (currentLandscapeId == null) {
            currentLandscapeId = resolver.resolveLocationId(locationId);
        }

        // listen to random landscape changes only while "#random" is selected and the wallpaper is not paused
        RandomLandscapeStore randomStore = resolver.getRandomStore();
        boolean hasListener = randomStore.onChange.has(randomLandscapeListener);
        if ("#random".equals(currentLandscapeId) && !wallpaper.isPaused()) {
            if (!hasListener) {
                randomStore.onChange.add(randomLandscapeListener);
            }
            // Called after the listener is attached, so any change that update raises reaches it.
            randomStore.update();
        }
        else {
            if (hasListener) {
                randomStore.onChange.remove(randomLandscapeListener);
            }
        }

        String actualLandscapeId = resolver.resolveRandomLandscape(currentLandscapeId);
        this.wallpaper.getThreadController().post(new RsRunnable() {
            @Override
            public void run() {
                if (WallpaperController.this.disposed) {
                    return;
                }

                WallpaperController.this.applyLocation(locationId, actualLandscapeId, waitFadeOut);
            }
        });
    }

    /**
     * Checks the location first: if neither the loaded location nor the in-flight one matches, a
     * location switch starts and the landscape is left to that task's finish listener. Otherwise
     * it compares normalized landscape ids, preferring the in-flight landscape task's id. Example:
     * in-flight "a" against wanted "a" does nothing; wanted "b" starts a landscape task.
     */
    private void applyLocation(String locationId, String landscapeId, boolean waitFadeOut) {
        WeatherRequest weatherRequest = this.wallpaper.getLocationWeather().getWeatherRequest();
        String currentLocationId = weatherRequest.getLocationId();
        if (this.selectLocationTask != null) {
            currentLocationId = this.selectLocationTask.getLocationId();
        }
        if (!StringUtil.equal(currentLocationId, locationId)) {
            this.atomicSelectLocation(locationId, waitFadeOut);
            return;
        }
        YoStage stage = this.wallpaper.getStageHolder().stageHost.stage;
        LandscapeInfo landscapeInfo = stage.getLandscape().info;
        String currentLandscapeManifestId = landscapeInfo.getId();
        if (this.landscapeSelectTask != null) {
            currentLandscapeManifestId = this.landscapeSelectTask.getLandscapeId();
        }
        currentLandscapeManifestId = LandscapeInfo.normalizeId(currentLandscapeManifestId);
        String normalizedLandscapeId = LandscapeInfo.normalizeId(landscapeId);
        if (StringUtil.equal(currentLandscapeManifestId, normalizedLandscapeId)) {
            return;
        }
        // A location task still in flight already targets this location, and its finish
        // re-resolves the landscape, so no separate landscape task is started.
        if (this.selectLocationTask != null) {
            return;
        }

        this.selectLandscape(landscapeId, false);
    }

    /**
     * Called from homeLandscapeListener with an already resolved id. An id starting with "#" is
     * recorded for error reports and rejected with an exception. Unlike applyLocation, ids are
     * compared without normalizing.
     */
    private void checkLandscape(String homeLandscapeId) {
        Landscape landscape = this.wallpaper.getStageHolder().stageHost.stage.getLandscape();
        if (homeLandscapeId.startsWith("#")) {
            ErrorReporter.setString("landscapeId", homeLandscapeId);
            throw new IllegalArgumentException("unexpected landscape id");
        }
        String currentLandscapeId = landscape.info.getId();
        if (this.landscapeSelectTask != null) {
            currentLandscapeId = this.landscapeSelectTask.getLandscapeId();
        }
        if (StringUtil.equal(currentLandscapeId, homeLandscapeId)) return;
        if (this.selectLocationTask != null) return;
        this.selectLandscape(homeLandscapeId, false);
    }

    /**
     * The same store that pause, resume, refreshState and dispose switch and configure.
     */
    public StateStore getState() {
        return this.stateStore;
    }

    /**
     * Returns null once dispose has run.
     */
    public Wallpaper.WallpaperEngine getWallpaper() {
        return this.wallpaper;
    }

    public SceneController getSceneController() {
        return sceneController;
    }
}
