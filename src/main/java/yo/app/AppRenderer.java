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
import yo.host.Host;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.mp.model.location.LocationManager;

/**
 * The renderer of the launcher screen. Its fonts are packed into one atlas texture, all of which
 * is free for glyphs. Its stage holds a YoStage that shows the home location's moment and
 * weather, and the landscape the landscape resolver picks for the home location, with sound, and
 * above it the controls of StageUi, which show the YoStage's moment.
 */
public class AppRenderer extends GlRenderer {
    private static final int FONT_ATLAS_SIZE = 1024;

    private FontManager fontManager;
    private StageUi stageUi;
    private YoStage yoStage;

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
        if (fontManager == null) {
            BaseTexture atlas = getDefaultTexture();
            atlas.setPixelBuffer(DecodedTexture.create(FONT_ATLAS_SIZE, FONT_ATLAS_SIZE, "fonts"));
            getTextureManager().registerTexture2(atlas);
            atlas.setMyIsRegistered(true);
            fontManager = new FontManager(this);
            fontManager.initAtlas(new TextureAtlas(atlas, Collections.singletonMap("reserved",
                    new Rectangle(0, 0, FONT_ATLAS_SIZE, FONT_ATLAS_SIZE))));
        }
        if (yoStage == null) {
            yoStage = new YoStage(this);
            yoStage.getModel().soundManager = audioManager;
            rootContainer.addChild(yoStage);
            yoStage.getModel().momentModel.setLocationId(LocationManager.HOME);
            selectHomeLandscape();
            stageUi = new StageUi(this, yoStage.getModel().momentModel);
            stageUi.start();
        }
    }

    /** The resolver runs on the main thread, the selection on the GL thread. */
    private void selectHomeLandscape() {
        AppHost.getInstance().mainThread.post(() -> {
            String id = Host.geti().getLandscapeResolver().resolveLocationLandscape(LocationManager.HOME);
            getFrameRenderer().post(() -> {
                new YoStageLandscapeSelectTask(yoStage, id).start();
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    public YoStage getYoStage() {
        return yoStage;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        stageUi.layout();
    }

    public StageUi getStageUi() {
        return stageUi;
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    @Override
    public FontProvider getFontProvider() {
        return fontManager;
    }
}
