package yo.lib.gl.animals.horse;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.ui.SpriteSource;

/**
 * A horse (or a cow) of a landscape. Only the sprite source the landscape base makes for it is
 * here yet.
 */
public class Horse {

    /** The sprites of a horse of the role (0 a horse, 1 a cow) drawn from the atlas. */
    public static SpriteSource createHorseSource(int role, TextureAtlas atlas) {
        return new SpriteSource(atlas);
    }
}
