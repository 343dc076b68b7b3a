/*
 * A display container for one landscape that owns the root part tree, the current view, a
 * precipitation box, horse and cow atlas loading, and a watcher task for content loads.
 * init(stage, info) must run first: it stores the stage and info, prepares the atlas tasks, and
 * calls the doInit hook and root part init before dispatching onInit. attach subscribes to info
 * and stage-model changes and creates the PrecipiBox; detach undoes this, and doDispose cancels
 * and frees the atlases. Content load errors are held until resumeContentTasks retries them, and a
 * counter of season loads fires onSeasonLoadFinish when it falls back to zero. Subclasses
 * customise behaviour through the empty protected hooks.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import kotlin.Unit;

import app.core.Log;
import lib.base.DeviceProfile;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.texture.TextureAtlasLoadTask;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SpriteSource;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.pixi.MathUtil;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Landscape extends LayoutContainer {
    public static boolean DISABLE_SMOKE = false;
    public static final float DEFAULT_FLASH_SCALE = 4f / 3;
    protected YoStage myYoStage;
    public LandscapeInfo info;
    protected LandscapeRootPart myRootPart;
    private LandscapeView myView;
    private TextureAtlasLoadTask[] myHorseAtlasTasks;
    private SpriteSource[] myHorseSources;
    private PrecipiBox myPrecipiBox;
    public String assetsDir;
    private CompositeTask myContentTask;
    /**
     * Created in the constructor only to capture the call stack of whoever built this landscape;
     * it is never thrown.
     */
    public Exception constructionStack;

    private EventListener<Event> onViewResize = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The landscape takes the view's new size before onResize is dispatched, so listeners
            // read the updated size.
            Landscape.this.setSize(Landscape.this.myView.getWidth(), Landscape.this.myView.getHeight());
            onResize.dispatch(null);
        }
    };

    private EventListener<Event> onInfoChange = (EventListener<Event>) event -> handleInfoChange(event);

    private EventListener<Event> onStageModelChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) event).delta;
            // The subclass hook receives the delta before the root part does.
            Landscape.this.doStageModelChange(delta);
            Landscape.this.myRootPart.stageModelChange(delta);
        }
    };

    private void handleInfoChange(Event event) {
        final LandscapeInfoDelta delta = (LandscapeInfoDelta) ((DeltaEvent) event).delta;
        // The delta is not applied in the caller of the info change; it is posted to this
        // landscape's thread controller.
        getThreadController().post(() -> applyInfoDelta(delta));
    }

    public Signal<Event> onInit = new Signal<>();
    public Signal<Event> onHostEvent = new Signal<>();
    public Signal<Event> onSeasonLoadFinish = new Signal<>();
    public Signal<Event> onViewChange = new Signal<>();

    private boolean myIsInitialised = false;
    protected int myViewportWidth = -1;
    protected int myViewportHeight = -1;
    private ArrayList<TaskEvent> myContentErrorEvents;

    public Landscape() {
        this.myContentErrorEvents = new ArrayList<>();
        this.constructionStack = null;
        this.myIsPlay = false;
        this.myRootPart = new LandscapeRootPart(this);
        this.myContentTask = new CompositeTask();
        this.myContentTask.setName("Landscape content watcher");
        this.myContentTask.setWatcher(true);
        // Instance field initialisers run before the constructor body, so onContentError is
        // already set here even though it is declared below.
        this.myContentTask.onErrorSignal.add(onContentError);
        this.constructionStack = new Exception();
    }

    // Collects content error events so that resumeContentTasks() can resume them later
    private final EventListener<Event> onContentError = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent taskEvent = (TaskEvent) event;
            Landscape.this.myContentErrorEvents.add(taskEvent);
            // preventDefault suppresses the default handling of the error, and the task stays in
            // the list until resumeContentTasks retries it.
            taskEvent.preventDefault();
        }
    };

public static void addHouseSmokePart(
    LandscapePart parent,
    float x,
    float y,
    float distance
    ) {
        // The static DISABLE_SMOKE flag turns off smoke for every landscape, and calls then add
        // nothing.
        if (DISABLE_SMOKE) {
            return;
        } else {
            HouseSmokePart smokePart = new HouseSmokePart(distance);
            smokePart.setLocation(x, y);
            parent.add(smokePart);
        }
    }

private Unit applyInfoDelta(LandscapeInfoDelta delta) {
    // Only a delta that has "all" set causes a relayout, and other info changes are ignored here;
    // null is returned as the Kotlin Unit result of the posted lambda.
    if (delta.all) {
        this.invalidate();
    }

    return null;
}

    private void loadHorseSource(SpriteSource.ReadyCallback callback, int role, TextureAtlas atlas) {
        // A null atlas, or a sources array already cleared by doDispose, makes the callback
        // receive null. Otherwise the source is created from the atlas, cached under its role
        // index and passed to the callback.
        if (atlas == null) {
            callback.onReady(null);
        } else if (this.myHorseSources == null) {
            Log.warn("myHorseSources is null");
            callback.onReady(null);
        } else {
            this.myHorseSources[role] = Horse.createHorseSource(role, atlas);
            callback.onReady(this.myHorseSources[role]);
        }
    }

    private void initHorseTasks(YoStage stage) {
        int sizeClass = DeviceProfile.sizeClass;
        byte level;
        // Size classes 2, 3 and 4 load atlases at level 3, and every other size class uses -1.
        if (sizeClass != 4 && sizeClass != 3 && sizeClass != 2) {
            level = -1;
        } else {
            level = 3;
        }

        // Index 0 holds the horse atlas and index 1 the cow atlas, and the role passed to
        // requestHorseSource indexes both arrays. The tasks are only created here;
        // requestHorseSource starts them on first need.
        this.myHorseAtlasTasks = new TextureAtlasLoadTask[2];
        this.myHorseSources = new SpriteSource[2];
        TextureAtlasLoadTask task = new TextureAtlasLoadTask(stage.getRenderer(), "horse");
        task.level = level;
        task.mode = 1;
        this.myHorseAtlasTasks[0] = task;
        task = new TextureAtlasLoadTask(stage.getRenderer(), "cow");
        task.level = level;
        task.mode = 1;
        this.myHorseAtlasTasks[1] = task;
    }

    public final void attach() {
        this.attach((LandscapeInfo)null);
    }

    public void contentLoadTaskStart(LoadTask task) {
        // Content load tasks may be registered only from the landscape's own thread.
        this.getThreadController().assertThread();
        this.myContentTask.add(task);
    }

    public final LoadTask createPreloadTask(YoStage stage) {
        CompositeTask preloadTask = new CompositeTask();
        preloadTask.setName("Landscape preload, landscape=" + this);
        // The subclass contributes its tasks first, and the root part's composite preload is added
        // after; the root part may return null when it has nothing to preload.
        this.doContributePreloadTask(preloadTask, stage);
        LoadTask rootTask = this.myRootPart.requestCompositePreloadTask();
        if (rootTask != null) {
            preloadTask.add(rootTask);
        }

        return preloadTask;
    }

    public final void detach() {
        this.getStageModel().onChange.remove(this.onStageModelChange);
        LandscapeInfo info = this.info;
        if (info != null) {
            info.onChange.remove(this.onInfoChange);
        }

        // The PrecipiBox is created in attach, so detach must follow an attach. It is disposed
        // before the root part detaches and before the doDetach hook runs.
        this.myPrecipiBox.dispose();
        this.myRootPart.detach();
        this.doDetach();
    }

    public void dispatchHostEvent(LandscapeHostEvent event) {
        this.onHostEvent.dispatch(event);
    }

    protected void doAttach() {
    }

    protected void doBeforeChildrenDispose() {
        this.myRootPart.dispose();
    }

    protected void doContentPlay(boolean play) {
        this.myRootPart.setPlay(play);
        this.myPrecipiBox.setPlay(play);
    }

    protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
    }

    protected void doDetach() {
    }

    @Override
    protected void doDispose() {
        this.myContentTask.onErrorSignal.remove(this.onContentError);
        TextureAtlasLoadTask[] tasks = this.myHorseAtlasTasks;
        TextureAtlasLoadTask task;
        if (tasks != null) {
            task = tasks[0];
            // An atlas task that is still running is cancelled before its atlas is read and
            // disposed.
            if (!task.isFinished()) {
                task.cancel();
            }

            TextureAtlas horseAtlas = task.getAtlas();
            if (horseAtlas != null) {
                horseAtlas.dispose();
            }

            task = this.myHorseAtlasTasks[1];
            if (!task.isFinished()) {
                task.cancel();
            }

            TextureAtlas cowAtlas = task.getAtlas();
            if (cowAtlas != null) {
                cowAtlas.dispose();
            }

            this.myHorseAtlasTasks = null;
        }

        SpriteSource[] sources = this.myHorseSources;
        if (sources != null) {
            if (sources[0] != null) {
                sources[0].dispose();
            }

            if (this.myHorseSources[1] != null) {
                this.myHorseSources[1].dispose();
            }

            // With the sources array set to null, a later loadHorseSource logs a warning and hands
            // null to its callback instead of caching a source.
            this.myHorseSources = null;
        }

        this.myYoStage = null;
        super.doDispose();
    }

    protected void doInit() {
    }

    @Override
    protected void doLayout() {
        this.myRootPart.layout();
        PrecipiBox precipiBox = this.myPrecipiBox;
        // The PrecipiBox exists only after attach, so a layout that runs before attach sizes only
        // the root part.
        if (precipiBox != null) {
            precipiBox.setSize(this.getWidth(), this.getHeight());
        }
    }

    protected void doStageModelChange(YoStageModelDelta delta) {
    }

    public String getAssetsTextureDir() {
        return this.assetsDir;
    }

    public String getClimateId() {
        return this.myClimateId;
    }

    public CompositeTask getContentTask() {
        return this.myContentTask;
    }

    public SpriteSource getHorseSource(int role) {
        return this.myHorseSources[role];
    }

    public final YoStage getHost() {
        return this.myYoStage;
    }

    public final LandPart getLand() {
        return this.myView.land;
    }

    public final LandscapeRootPart getRootPart() {
        return this.myRootPart;
    }

    public final YoStageModel getStageModel() {
        return this.myYoStage.getModel();
    }

    public final LandscapeView getView() {
        return this.myView;
    }

    public int getViewportHeight() {
        return this.myViewportHeight;
    }

    public int getViewportWidth() {
        return this.myViewportWidth;
    }

    public YoStage getYostage() {
        return this.myYoStage;
    }

    public boolean haveContentTasks() {
        // True only while failed content tasks are waiting for a retry; tasks that are still
        // running are not counted.
        return this.myContentErrorEvents.size() != 0;
    }

    public final void init(YoStage stage, LandscapeInfo info) {
        // The info must be non-null, because its local path becomes the assets directory before
        // the atlas tasks and the init hooks run.
        this.myIsInitialised = true;
        this.myYoStage = stage;
        this.setStage(stage.getStage());
        this.info = info;
        this.assetsDir = info.getLocalPath();
        this.initHorseTasks(stage);
        this.doInit();
        this.myRootPart.init();
        this.onInit.dispatch(null);
    }

    public boolean isInitialised() {
        return myIsInitialised;
    }

    public boolean isSeasonLoading() {
        return this.mySeasonLoadRequestCounter != 0;
    }

    /**
     * Children are kept ordered from far to near. The scan stops at the first visible sibling that
     * is nearer than the given distance, and the child is inserted before it, while invisible
     * siblings are stepped over. A sibling's pseudoZ, when set, is converted to meters through the
     * view's pixels per meter. Example: visible siblings at 500 and 200 with a distance of 300
     * give index 1.
     */
    public void nestAtDistance(Container container, DisplayObject child, float distance) {
        int index = 0;

        float childDistance;
        for(int i = 0; i < container.getChildren().size(); ++i) {
            DisplayObject sibling = container.getChildAt(i);
            if (sibling.isVisible()) {
                childDistance = sibling.distance;
                if (!Float.isNaN(sibling.pseudoZ)) {
                    childDistance = sibling.pseudoZ / this.myView.getPixelsPerMeter();
                }

                if (childDistance < distance) {
                    break;
                }
            }

            ++index;
        }

        container.addChildAt(child, index);
    }

    public void notifyOnSeasonLoadFinish(LoadTask task) {
        int counter = this.mySeasonLoadRequestCounter;
        this.mySeasonLoadRequestCounter = counter - 1;
        counter = this.mySeasonLoadRequestCounter;
        // A finish without a matching start is treated as fatal, and the current log text is
        // included in the exception. Two starts followed by two finishes dispatch
        // onSeasonLoadFinish once, on the second finish.
        if (counter < 0) {
            StringBuilder message = new StringBuilder();
            message.append("mySeasonLoadRequestCounter < 0, log...\n");
            message.append(Log.getLogText());
            throw new RuntimeException(message.toString());
        } else {
            if (counter == 0) {
                this.onSeasonLoadFinish.dispatch(null);
            }

        }
    }

    public void notifyOnSeasonLoadStart() {
        ++this.mySeasonLoadRequestCounter;
    }

    public void opened() {
        this.myRootPart.opened();
    }

    public void requestHorseSource(int role, SpriteSource.ReadyCallback callback) {
        SpriteSource[] sources = this.myHorseSources;
        // A cached source is returned at once. Otherwise a finished task goes straight to
        // whenReady, and an unfinished task gets a one-shot finish listener that removes itself,
        // with the task started only if it is not already running.
        if (sources[role] != null) {
            callback.onReady(sources[role]);
        } else {
            final TextureAtlasLoadTask task = this.myHorseAtlasTasks[role];
            if (task.isFinished()) {
                this.requestHorseSource(role, task, callback);
            } else {
                task.onFinishSignal.add(new EventListener<Event>() {
                    public void onEvent(Event event) {
                        task.onFinishSignal.remove(this);
                        Landscape.this.requestHorseSource(role, task, callback);
                    }
                });
                if (!task.isRunning()) {
                    task.start();
                }
            }
        }
    }

    public void resumeContentTasks(boolean isRetry, boolean isUserAction) {
        if (this.myContentErrorEvents.size() != 0) {
            ArrayList events = this.myContentErrorEvents;
            // The list is swapped out before the retries, so errors raised during a retry are
            // collected in the new list rather than in the one being iterated.
            this.myContentErrorEvents = new ArrayList();
            int count = events.size();

            for(int i = 0; i < count; ++i) {
                ((TaskEvent)events.get(i)).getTask().retry(isRetry, isUserAction);
            }

        }
    }

    public void setClimateId(String id) {
        this.myClimateId = id;
    }

    private int mySeasonLoadRequestCounter = 0;
    protected Point myTempPoint = new Point();
    private String myClimateId;

    public void setupScreenshot(String name, Runnable callback) {
    }

    public void setupVideoCapture(String name) {
    }

    public void setView(LandscapeView view) {
        // The old view is removed from the root part and its resize listener detached. The new
        // view is added only if the root part is not already its parent, and the landscape then
        // takes its size before onViewChange is dispatched.
        LandscapeView current = this.getView();
        if (current == view) {
            return;
        }

        if (current != null) {
            this.myRootPart.remove(this.myView);
            this.myView.onResize.remove(this.onViewResize);
        }

        if (this.myRootPart != view.parent) {
            this.myRootPart.add(view);
        }

        view.onResize.add(this.onViewResize);
        this.myView = view;
        this.setSize(view.getWidth(), view.getHeight());
        this.onViewChange.dispatch(null);
    }

    public final void setViewport(int width, int height) {
        // The same size does nothing, and a zero width or height is only logged while the previous
        // viewport is kept. Any other size is stored and triggers a relayout.
        if (MathUtil.equal(this.myViewportWidth, width) && MathUtil.equal(this.myViewportHeight, height)) {
        } else if (width != 0 && height != 0) {
            this.myViewportWidth = width;
            this.myViewportHeight = height;
            this.invalidate();
        } else {
            StringBuilder message = new StringBuilder();
            message.append("Landscape.setViewWidth(), unexpected input, viewportWidth=");
            message.append(width);
            message.append(", viewportHeight=");
            message.append(height);
            Log.error(message.toString());
        }
    }

    public void specialEvent(String name) {
        this.myRootPart.specialEvent(name);
    }

    public String toString() {
        return super.toString();
    }

    public final void attach(LandscapeInfo info) {
        this.myRootPart.attach();
        this.doAttach();
        // A null info keeps whatever info init stored and adds no change listener, which is what
        // the no-argument attach() does.
        if (info != null) {
            this.info = info;
            info.onChange.add(this.onInfoChange);
        }

        this.myPrecipiBox = new PrecipiBox(this.myYoStage);
        // The new PrecipiBox copies the landscape's current play state and size; getStageModel()
        // relies on the stage set by init.
        this.myPrecipiBox.setPlay(this.isPlay());
        this.myPrecipiBox.setSize(this.getWidth(), this.getHeight());
        this.addChild(this.myPrecipiBox);
        this.getStageModel().onChange.add(this.onStageModelChange);
    }

    private void requestHorseSource(int role, TextureAtlasLoadTask task, SpriteSource.ReadyCallback callback) {
        // Wrapping the task in whenReady hands the loaded atlas, or null, to loadHorseSource,
        // which builds and caches the sprite source.
        task.whenReady(atlas -> loadHorseSource(callback, role, atlas));
    }
}
