package app.render;

import rs.lib.mp.display.DisplayObject;

/**
 * A display object that draws itself with its own GL calls. The renderer calls doInit once per GL
 * context before the first draw.
 */
public abstract class RenderableNode extends DisplayObject {

    protected abstract void doInit();

    protected abstract void doRender(float[] parentWorldTransform);

    /**
     * The projection matrix goes to doRender as the parent transform; the renderer argument is not
     * passed on.
     */
    public void render(GlRenderer renderer, float[] projectionMatrix) {
        doRender(projectionMatrix);
    }
}
