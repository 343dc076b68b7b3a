package rs.lib.gl.ui;

import rs.lib.gl.texture.TextureAtlas;

/**
 * Sprites for a kind of actor, drawn from a texture atlas. It is made when the atlas is ready,
 * which ReadyCallback tells (with null when the atlas could not be loaded).
 */
public class SpriteSource {

    /**
     * Told once per atlas load, with the source built from the atlas, or with null when the load
     * failed.
     */
    public interface ReadyCallback {
        void onReady(SpriteSource source);
    }

    private TextureAtlas atlas;

    public SpriteSource(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    /** Lets go of the atlas; its owner disposes it. */
    public void dispose() {
        // After this getAtlas() returns null; the atlas itself is left as it was.
        atlas = null;
    }
}
