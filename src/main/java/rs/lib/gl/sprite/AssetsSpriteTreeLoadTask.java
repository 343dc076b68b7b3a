package rs.lib.gl.sprite;

import app.render.GlRenderer;

/**
 * Loads a sprite tree of the assets, or, when isAssets is false, of the file system.
 */
public class AssetsSpriteTreeLoadTask extends SpriteTreeLoadTask {

    /**
     * Always reads from the assets, whether or not the path starts with "/".
     */
    public AssetsSpriteTreeLoadTask(GlRenderer renderer, String path) {
        super(renderer, path, true);
    }

    public AssetsSpriteTreeLoadTask(GlRenderer renderer, String path, boolean isAssets) {
        super(renderer, path, isAssets);
    }
}
