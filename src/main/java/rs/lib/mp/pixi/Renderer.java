package rs.lib.mp.pixi;

import rs.lib.mp.display.font.FontProvider;
import rs.lib.mp.event.Signal;

/**
 * Draws a stage. A renderer that draws on demand asks its host for frames through
 * getOnRenderRequest().
 */
public abstract class Renderer {
    private final Signal<Object> onRenderRequest = new Signal<>();

    /**
     * When true, frames are drawn only when asked for through getOnRenderRequest(); otherwise they
     * are not requested this way.
     */
    public abstract boolean isRenderOnDemand();

    public Signal<Object> getOnRenderRequest() {
        return onRenderRequest;
    }

    /** The fonts that text on this renderer's stages is drawn with, or null. */
    public FontProvider getFontProvider() {
        return null;
    }
}
