package yo.app;

import android.opengl.GLSurfaceView;

import java.util.Collections;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.bitmap.DecodedTexture;
import app.core.AppHost;
import app.dispatch.FrameRenderer;
import app.lib.audio.AudioManager;
import app.render.BaseTexture;
import app.render.GlRenderer;
import app.texture.font.FontManager;
import kotlin.Unit;
import rs.lib.gl.texture.TextureAtlas;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.font.FontProvider;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.host.Host;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationManager;

/**
 * The renderer of the launcher screen. Its fonts are packed into one atlas texture, all of which
 * is free for glyphs. Its stage holds a YoStage that shows the home location's moment and
 * weather with sound; the launcher shows on it the landscape the landscape resolver picks for the
 * home location, and above it the controls of StageUi, which show the YoStage's moment.
 */
public class AppRenderer extends GlRenderer {
    /**
     * The atlas is 1024 × 1024 pixels and is wholly given to glyphs.
     */
    private static final int FONT_ATLAS_SIZE = 1024;

    private FontManager fontManager;
    private StageUi stageUi;
    private YoStage yoStage;
    private final EventListener<Event> onOptionsChange = e -> selectHomeLandscape();
    private String landscapeId;
    private YoStageLandscapeSelectTask landscapeSelectTask;

    private final AudioManager audioManager;

    public AppRenderer(GLSurfaceView view) {
        super("main", view);
        audioManager = new AudioManager(view.getContext());
        setAudioManager(audioManager);
    }

    @Override
    protected FrameRenderer createFrameRenderer() {
        return new AppFrameRenderer();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        // onSurfaceCreated runs again when the GL context is recreated; the fonts and the stage
        // are built only the first time.
        if (fontManager == null) {
            BaseTexture atlas = getDefaultTexture();
            atlas.setPixelBuffer(DecodedTexture.create(FONT_ATLAS_SIZE, FONT_ATLAS_SIZE, "fonts"));
            getTextureManager().registerTexture(atlas);
            atlas.setMyIsRegistered(true);
            fontManager = new FontManager(this);
            // A single region named "reserved" covers the whole atlas, from (0, 0) to (1024,
            // 1024).
            fontManager.initAtlas(new TextureAtlas(atlas, Collections.singletonMap("reserved",
                    new Rectangle(0, 0, FONT_ATLAS_SIZE, FONT_ATLAS_SIZE))));
        }
        if (yoStage == null) {
            yoStage = new YoStage(this);
            // The sound manager is set before the stage is added to the tree.
            yoStage.getModel().soundManager = audioManager;
            rootContainer.addChild(yoStage);
            // The stage shows the home location; HOME is resolved through the location manager.
            yoStage.getModel().momentModel.setLocationId(LocationManager.HOME);
            startContent();
        }
    }

    /**
     * What the launcher shows on the stage (the wallpaper shows its own): the controls, and the
     * home's landscape, selected again whenever the options change (a new home, or a new landscape
     * for it).
     */
    protected void startContent() {
        // The options are read and listened to only on the main thread, while this runs on the GL
        // thread.
        AppHost.getInstance().mainThread.post(() -> {
            Options.getRead().onChange.add(onOptionsChange);
            selectHomeLandscape();
            return Unit.INSTANCE;
        });
        // The controls are built right away, but they appear on the stage only after their icons
        // have loaded.
        stageUi = new StageUi(this, yoStage.getModel().momentModel);
        stageUi.start();
    }

    /** The resolver runs on the main thread. With no home yet (the first start asks for one) nothing is selected. */
    private void selectHomeLandscape() {
        if (Host.geti().getModel().getLocationManager().resolveId(LocationManager.HOME) == null) return;
        selectLandscape(Host.geti().getLandscapeResolver().resolveLocationLandscape(LocationManager.HOME));
    }

    /** From the main thread: selected on the GL thread, when another than the one last selected. */
    protected void selectLandscape(String id) {
        FrameRenderer frames = getFrameRenderer();
        // Before the GL side is up there is no frame renderer, and the selection is dropped.
        if (frames == null) return;
        frames.post(() -> {
            // landscapeId is read and written only on the GL thread, so the same id posted twice
            // selects once.
            if (id.equals(landscapeId)) return Unit.INSTANCE;
            landscapeId = id;
            // Cancelling the earlier task means only the newest selection goes on loading.
            if (landscapeSelectTask != null) landscapeSelectTask.cancel();
            landscapeSelectTask = new YoStageLandscapeSelectTask(yoStage, id);
            landscapeSelectTask.start();
            return Unit.INSTANCE;
        });
    }

    /** On the GL thread; the options are left on the main thread. */
    @Override
    public void dispose() {
        if (stageUi != null) stageUi.dispose();
        // The listener is removed on the main thread, where it was added, so that list is changed
        // from one thread only.
        AppHost.getInstance().mainThread.post(() -> {
            Options.getRead().onChange.remove(onOptionsChange);
            return Unit.INSTANCE;
        });
        super.dispose();
    }

    public YoStage getYoStage() {
        return yoStage;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // Until the icons load there are no controls, and layout() returns early.
        if (stageUi != null) stageUi.layout();
    }

    public StageUi getStageUi() {
        return stageUi;
    }

    @Override
    public FontProvider getFontProvider() {
        return fontManager;
    }
}
