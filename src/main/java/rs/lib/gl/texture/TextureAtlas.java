/*
 * Pairs one texture with a map of named rectangles. The constructor keeps the given map itself, so
 * lookups see later changes to it. dispose frees the texture that every region shares.
 */
package rs.lib.gl.texture;

import java.util.Map;

import app.render.BaseTexture;
import rs.lib.mp.display.Rectangle;

/**
 * One texture holding named regions.
 */
public class TextureAtlas {
    private final BaseTexture texture;
    private final Map<String, Rectangle> regions;

    public TextureAtlas(BaseTexture texture, Map<String, Rectangle> regions) {
        this.texture = texture;
        this.regions = regions;
    }

    public BaseTexture getTexture() {
        return texture;
    }

    /** The named region, or null. */
    public Rectangle getRegion(String name) {
        return regions.get(name);
    }

    public java.util.Set<String> getRegionNames() {
        // The map's live key view, so it reflects the map's changes.
        return regions.keySet();
    }

    /** Frees the texture. */
    public void dispose() {
        texture.dispose();
    }
}
