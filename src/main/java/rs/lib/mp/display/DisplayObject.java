package rs.lib.mp.display;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * A node of the display tree. updateTransform computes, from the parent, the world transform
 * (a 2x3 affine matrix [a, b, tx, c, d, ty]), the world alpha, the world clip rectangle and the
 * composite colour transform.
 */
public class DisplayObject {
    public String name;
    public Container parent;
    /** Drawn into the stencil buffer; the node shows only where the mask has pixels. */
    public DisplayObject mask;
    /** What the app keeps with the node (such as the part that owns it, or "mirror" for a part that must read the same way when its train is turned). */
    public Object data;
    /** How far away the node stands, in metres of its landscape; NaN when not set. */
    public float distance = Float.NaN;
    /** Its depth in pixels, which a landscape turns into a distance; NaN when not set. */
    public float pseudoZ = Float.NaN;
    /** The touch events of the stage that reach this node (TouchEvents), while it is interactive. */
    public final Signal<Event> onMotion = new Signal<>();

    protected boolean myRenderable = false;
    protected float[] myColorTransform;
    /**
     * Set when the own transform changes or the parent's composite changes; updateTransform then
     * rebuilds the composite.
     */
    protected boolean myColorTransformInvalid = true;
    /** Local clip rectangle, or null to take the parent's. */
    protected Rectangle clipRect;

    Stage stage;
    private boolean disposed = false;
    private float x = 0;
    private float y = 0;
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotation = 0;
    private float pivotX = 0;
    private float pivotY = 0;
    private boolean interactive = false;
    private float alpha = 1;
    private boolean visible = true;
    private Rectangle hitRect;
    private int color = 0xffffff;

    /**
     * Filled in place and never replaced, so the array from getWorldTransform() always shows the
     * last update. It starts as the identity.
     */
    private final float[] worldTransform = {1, 0, 0, 0, 1, 0};
    private float worldAlpha = 1;
    private final Rectangle worldClipRect = new Rectangle();
    private float[] compositeColorTransform;
    /**
     * Reused for each concatenation, so a rebuild allocates nothing after the first one.
     */
    private float[] compositeBuffer;

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    /** In radians. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        rotation = value;
    }

    /** The local point that x and y place and that scale and rotation turn around. */
    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        pivotX = value;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        pivotY = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    /** An interactive node is offered the touches that hit it. */
    public boolean getInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public boolean isWorldVisible() {
        // Walks up to the root on every call; a hidden ancestor hides the node even when its own
        // flag is true.
        return visible && (parent == null || parent.isWorldVisible());
    }

    public float getWorldAlpha() {
        return worldAlpha;
    }

    public float[] getWorldTransform() {
        return worldTransform;
    }

    public Rectangle getWorldClipRect() {
        return worldClipRect;
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle value) {
        hitRect = value;
    }

    public Stage getStage() {
        return stage;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }

    /** The colour the node was filled with by setColor, white if none. */
    public int getColor() {
        return color;
    }

    /** Fills the node with the RGB colour, keeping its alpha. */
    public void setColor(int rgb) {
        color = rgb;
        if (myColorTransform == null) {
            myColorTransform = ColorTransformUtil.create();
        }
        ColorTransformUtil.setColor(myColorTransform, rgb);
        myColorTransformInvalid = true;
    }

    /** The node's own colour transform, to be changed and then applied with applyColorTransform(). */
    public float[] requestColorTransform() {
        if (myColorTransform == null) {
            myColorTransform = ColorTransformUtil.create();
        }
        return myColorTransform;
    }

    public void applyColorTransform() {
        myColorTransformInvalid = true;
    }

    /** The node's own colour transform; null if it has none. */
    public float[] getColorTransform() {
        return myColorTransform;
    }

    /** Sets the node's own colour transform to a copy of ct. */
    public void setColorTransform(float[] ct) {
        ColorTransformUtil.copy(ct, requestColorTransform());
        myColorTransformInvalid = true;
    }

    /** Multiplies the node's red, green and blue by the RGB colour, keeping its alpha. */
    public void setColorLight(int rgb) {
        if (myColorTransform == null) {
            myColorTransform = ColorTransformUtil.create();
        }
        // Each channel is scaled into 0..1. For example, 0xff8000 gives red 1, green 128/255 ≈
        // 0.502 and blue 0.
        myColorTransform[0] = (rgb >> 16 & 255) / 255f;
        myColorTransform[1] = (rgb >> 8 & 255) / 255f;
        myColorTransform[2] = (rgb & 255) / 255f;
        // Entries 4 to 6 are zeroed and entry 3 is not touched, so the node's alpha stays as it
        // was.
        myColorTransform[4] = 0;
        myColorTransform[5] = 0;
        myColorTransform[6] = 0;
        myColorTransformInvalid = true;
    }

    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public void setCompositeColorTransform(float[] value) {
        compositeColorTransform = value;
    }

    /** The own colour transform applied before the parent's composite. */
    public void updateColorTransform() {
        // When only one side exists, the composite is that same array and not a copy. A later
        // change to it shows without a rebuild, and writing into the composite changes its source.
        myColorTransformInvalid = false;
        float[] p = parent == null ? null : parent.getCompositeColorTransform();
        if (myColorTransform == null || p == null) {
            compositeColorTransform = myColorTransform == null ? p : myColorTransform;
            return;
        }
        if (compositeBuffer == null) {
            compositeBuffer = ColorTransformUtil.create();
        }
        // The own transform comes first and then the parent's; concat writes into compositeBuffer.
        compositeColorTransform = ColorTransformUtil.concat(myColorTransform, p, compositeBuffer);
    }

    public boolean wantHitTest() {
        return false;
    }

    /** x and y are local; without a hit rectangle nothing is hit. */
    public boolean hitTest(float x, float y) {
        return hitRect != null && hitRect.contains(x, y);
    }

    public void updateTransform() {
        float cos = 1;
        float sin = 0;
        // With no rotation the trig calls are skipped: cos 1, sin 0.
        if (rotation != 0) {
            cos = (float) Math.cos(rotation);
            sin = (float) Math.sin(rotation);
        }
        float a = cos * scaleX;
        float b = -sin * scaleY;
        float c = sin * scaleX;
        float d = cos * scaleY;
        // Shifts the node so that the pivot lands on (x, y). With scale 2, no rotation and pivot
        // (10, 5), tx = x - 20 and ty = y - 10.
        float x = this.x - (a * pivotX + b * pivotY);
        float y = this.y - (c * pivotX + d * pivotY);
        float[] m = worldTransform;
        if (parent == null) {
            m[0] = a;
            m[1] = b;
            m[2] = x;
            m[3] = c;
            m[4] = d;
            m[5] = y;
            worldAlpha = alpha;
        } else {
            float[] p = parent.getWorldTransform();
            // World = parent × local. The parent's 2x2 part multiplies the local one, and the
            // local translation is mapped through the parent, plus the parent's own translation.
            m[0] = p[0] * a + p[1] * c;
            m[1] = p[0] * b + p[1] * d;
            m[2] = p[0] * x + p[1] * y + p[2];
            m[3] = p[3] * a + p[4] * c;
            m[4] = p[3] * b + p[4] * d;
            m[5] = p[3] * x + p[4] * y + p[5];
            // Alphas multiply: a parent at 0.5 and a node at 0.5 give 0.25.
            worldAlpha = parent.getWorldAlpha() * alpha;
        }
        // Comes after the matrix because the clip corners use the new world transform. The parent
        // must have been updated before this node.
        updateClipRect();
        if (myColorTransformInvalid) {
            updateColorTransform();
        }
    }

    /** Maps a point of this node into stage coordinates, by the last computed world transform; out may be p. */
    public Point localToGlobal(Point p, Point out) {
        float[] m = worldTransform;
        float px = p.getX();
        float py = p.getY();
        out.setX(m[0] * px + m[1] * py + m[2]);
        out.setY(m[3] * px + m[4] * py + m[5]);
        return out;
    }

    /** Maps a stage point into this node's coordinates; out may be p. */
    public Point globalToLocal(Point p, Point out) {
        float[] m = worldTransform;
        // Inverts the 2x2 part. A scale of 0 makes det 0, and float division then yields infinity
        // or NaN rather than throwing.
        float det = m[0] * m[4] - m[1] * m[3];
        float dx = p.getX() - m[2];
        float dy = p.getY() - m[5];
        out.setX((m[4] * dx - m[1] * dy) / det);
        out.setY((m[0] * dy - m[3] * dx) / det);
        return out;
    }

    /** The local clip in world space, cut to the parent's world clip. */
    private void updateClipRect() {
        Rectangle pc = parent == null ? null : parent.getWorldClipRect();
        Rectangle r = worldClipRect;
        if (clipRect == null) {
            if (pc == null) {
                // A zero-area rectangle stands for no clip; getArea() > 0 below is the test for
                // it.
                r.setX(0);
                r.setY(0);
                r.setWidth(0);
                r.setHeight(0);
            } else {
                r.setX(pc.getX());
                r.setY(pc.getY());
                r.setWidth(pc.getWidth());
                r.setHeight(pc.getHeight());
            }
            return;
        }
        float[] m = worldTransform;
        // Takes the box that encloses the four transformed corners, so a rotated clip becomes the
        // axis-aligned box around it.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            // Corners in order: 0 = (x, y), 1 = (x+w, y), 2 = (x+w, y+h), 3 = (x, y+h).
            float lx = clipRect.getX() + (i == 1 || i == 2 ? clipRect.getWidth() : 0);
            float ly = clipRect.getY() + (i >= 2 ? clipRect.getHeight() : 0);
            float wx = m[0] * lx + m[1] * ly + m[2];
            float wy = m[3] * lx + m[4] * ly + m[5];
            x0 = Math.min(x0, wx);
            y0 = Math.min(y0, wy);
            x1 = Math.max(x1, wx);
            y1 = Math.max(y1, wy);
        }
        if (pc != null && pc.getArea() > 0) {
            x0 = Math.max(x0, pc.getX());
            y0 = Math.max(y0, pc.getY());
            x1 = Math.min(x1, pc.getX() + pc.getWidth());
            y1 = Math.min(y1, pc.getY() + pc.getHeight());
        }
        r.setX(x0);
        r.setY(y0);
        // A box that lies outside the parent's clip comes out with zero width or height, never a
        // negative one.
        r.setWidth(Math.max(0, x1 - x0));
        r.setHeight(Math.max(0, y1 - y0));
    }

    protected void setStage(Stage value) {
        // Setting the same stage again calls neither doStageRemoved nor doStageAdded.
        if (stage == value) {
            return;
        }
        // doStageRemoved still sees the stage it leaves.
        if (stage != null) {
            doStageRemoved();
        }
        stage = value;
        if (value != null) {
            doStageAdded();
        }
    }

    /** Called when the node was added to a parent. */
    protected void doAdded() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }
}
