/*
 * Renders an inner container into an off-screen texture the size of the renderer's viewport and
 * exposes a sprite that shows that texture. Content goes into getContainer(), because addChild is
 * refused. SpriteBatcher.drawNode checks for this type before Container, so instead of drawing the
 * children to the screen it uploads the texture and calls drawContentToTexture. Leaving the stage
 * disposes the display and its texture together.
 */
package app.render;

import android.opengl.GLES20;

import app.core.Log;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;

public class RenderedTextureDisplay extends Container {
    /**
     * When false, leaving the stage disposes nothing, so the display and its texture stay usable.
     */
    public boolean disposeOnRemove = true;
    private final Container container;
    private final TextureSprite displaySprite;
    private final RenderTexture renderTexture;

    public RenderedTextureDisplay(GlRenderer context) {
        TextureManager tm = context.getTextureManager();
        int width = context.getViewportWidth();
        int height = context.getViewportHeight();
        this.renderTexture = new RenderTexture(tm, width, height);
        TextureRegion region = new TextureRegion(this.renderTexture, new Rectangle(0.0f, 0.0f, (float) context.getViewportWidth(), (float) context.getViewportHeight()));
        this.displaySprite = new TextureSprite(region);
        // Mirrors vertically and shifts down by the viewport height, so local y maps to height -
        // y; with height 800, sprite-local y 100 appears at 700.
        this.displaySprite.setScaleY(-1.0f);
        this.displaySprite.setY((float) context.getViewportHeight());
        this.container = new Container();
        // Uses super.addChild because the override below throws for every caller.
        super.addChild(this.container);
    }

    public RenderTexture getRenderTexture() {
        return this.renderTexture;
    }

    @Override
    public void addChild(DisplayObject child) {
        throw new IllegalStateException("Not allowed to add children to RenderedTextureDisplay");
    }

    public TextureSprite getDisplaySprite() {
        return this.displaySprite;
    }

    /**
     * Binds the texture's framebuffer with the texture as colour attachment 0, clears it to
     * transparent, draws the inner container and rebinds framebuffer 0 so later drawing goes to
     * the screen.
     */
    public void drawContentToTexture(GlRenderer context) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.renderTexture.framebufferId);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.renderTexture.getGlTextureName());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.renderTexture.getGlTextureName(), 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.error("RenderTextre.draw(), status=" + status);
        }
        GLES20.glViewport(0, 0, context.getViewportWidth(), context.getViewportHeight());
        // SpriteBatcher.flush reads isRenderRequested to pick its blend function while the
        // container is drawn between these two calls.
        context.requestRender();
        context.drawWorld(this.container);
        context.cancelRender();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        // Disposes only once, and only when disposeOnRemove is true, its render texture with it.
        if (this.disposeOnRemove && !isDisposed()) {
            this.container.removeChildren();
            dispose();
            this.renderTexture.dispose();
        }
    }

    public Container getContainer() {
        return this.container;
    }
}
