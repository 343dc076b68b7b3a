/*
 * Texture sized at construction that registers itself with its texture manager at once;
 * framebufferId stays -1 until assigned.
 */
package app.render;

public class RenderTexture extends BaseTexture {
    public int framebufferId = -1;

    public RenderTexture(TextureManager textureManager, int width, int height) {
        super(textureManager);
        setWidth(width);
        setHeight(height);
        textureManager.registerTexture(this);
        setMyIsRegistered(true);
    }
}
