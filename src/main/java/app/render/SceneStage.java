package app.render;

import rs.lib.mp.display.Stage;

/**
 * The root container of a GlRenderer.
 */
public class SceneStage extends Stage {

    public SceneStage(GlRenderer renderer) {
        // The stage belongs to this renderer for its whole life.
        super(renderer);
    }
}
