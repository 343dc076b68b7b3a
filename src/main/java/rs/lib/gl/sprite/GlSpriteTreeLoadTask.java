package rs.lib.gl.sprite;

import app.render.GlRenderer;

/**
 * Loads a sprite tree into the renderer's textures, from the assets or, when isAssets is false,
 * from the file system.
 */
public class GlSpriteTreeLoadTask extends SpriteTreeLoadTask {

    /**
     * isAssets is used as given, not taken from the path.
     */
    public GlSpriteTreeLoadTask(GlRenderer renderer, String path, boolean isAssets) {
        super(renderer, path, isAssets);
    }
}
