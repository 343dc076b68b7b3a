/*
 * Pairs a BaseTexture with an optional sub-rectangle. A null frame is filled lazily with the
 * texture's full size, and it stays null until both dimensions are known.
 */
package app.render;

import rs.lib.mp.display.Rectangle;

public final class TextureRegion {
    private BaseTexture baseTexture;
    private Rectangle frame;

    public TextureRegion(BaseTexture baseTexture, Rectangle frame) {
        this.baseTexture = baseTexture;
        this.frame = frame;
    }

    public final BaseTexture getBaseTexture() {
        return this.baseTexture;
    }

    // Falls back to the full texture size once it is known.
    public final Rectangle getFrame() {
        if (this.frame == null) {
            int w = this.baseTexture.getWidth();
            int h = this.baseTexture.getHeight();
            // -1 marks a dimension that is not known yet.
            if (w != -1 && h != -1) {
                this.frame = new Rectangle(0.0f, 0.0f, w, h);
            }
        }
        return this.frame;
    }
}
