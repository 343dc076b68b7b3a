package yo.lib.gl.stage.util;

import kotlin.Unit;

import app.core.AppHost;
import app.render.BaseTexture;
import app.render.GlRenderer;

import rs.lib.mp.Features;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.EventListener;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;

/**
 * Texture whose pixels come from an appdata file, and which keeps re-marking that file as used
 * every half day of the stage.
 */
public class AppdataBaseTexture extends BaseTexture {

    private final EventListener onHalfDayTick = e -> onHalfDayTick(e);
    private Stage myStage;
    private final String myServerPath;

    public AppdataBaseTexture(Stage stage, String serverPath) {
        super(((GlRenderer)stage.getRenderer()).getTextureManager());
        this.myStage = stage;
        this.myServerPath = serverPath;

        setLoadTaskBuilder(new AppdataTextureDownloadTask.Builder(this, serverPath));
        markFileUsage();

        // Every half-day tick of the stage re-marks the file as used; the listener must be removed
        // in doDispose or the stage keeps this texture alive.
        stage.getHalfDayTickSignal().add(this.onHalfDayTick);
    }
    
    /**
     * Runs on the executor. In debug builds the usage age is one hour instead of the repository
     * expiration age. Returns null only to satisfy the Unit-returning call shape.
     */
    private Unit markServerFileUsage() {
        long age = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;
        if (Features.isDebug) {
            // one hour
            age = 3600000L;
        }
        YoRepository.geti().getAppDataRepository().markFileUsage(myServerPath, age);
        return null;
    }
    
    private void onHalfDayTick(Object event) {
        markFileUsage();
    }
    
    private void markFileUsage() {
        // Marking goes through the executor so that repository access never runs on the tick or
        // constructor thread.
        AppHost.getInstance().getExecutor().post(() -> markServerFileUsage());
    }

    @Override
    protected void doDispose() {
        this.myStage.getHalfDayTickSignal().remove(this.onHalfDayTick);
        this.myStage = null;
    }

    public String getServerPath() {
        return this.myServerPath;
    }

}
