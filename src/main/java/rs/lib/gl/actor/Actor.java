package rs.lib.gl.actor;

import java.util.List;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.FrameTicker;

/**
 * A display object that moves in the world, its parent's space (so its screen position is its
 * world position): it holds its content, stands at worldX, worldY and faces its direction (1 toward
 * smaller x, 2 toward larger x). What drives it (a subclass's tick(), its script or its owner)
 * moves it by its velocity, vx and vy in units per second. With a ticker it ticks on each of the
 * ticker's ticks while it plays. Its depth, worldZ, scales it
 * by perspectiveDistance / worldZ (when both are set) and, with z order updates on, keeps it
 * behind nearer siblings. width and height are its size at scale 1. flipX mirrors its content
 * (onFlipX tells when it changes).
 */
public class Actor extends Container {
    public float vx = 0;
    public float vy = 0;
    public float vz = 0;
    /** The depth at which the actor shows at its own scale; NaN when depth does not scale it. */
    public float perspectiveDistance = Float.NaN;
    private float worldZ = Float.NaN;
    private float scale = 1;
    private float width = 0;
    private float height = 0;
    private boolean zOrderUpdateEnabled = false;
    private boolean idle = false;
    private final DisplayObject content;
    private int direction = 2;
    private boolean play = false;
    private boolean flipX = false;
    public final Signal<Event> onFlipX = new Signal<>();
    private FrameTicker ticker;
    /**
     * Kept in a field so that setTicker removes the same instance it added.
     */
    private final EventListener<Event> onTick = e -> {
        if (play) {
            tick(ticker.deltaMs);
        }
    };

    public Actor(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    public DisplayObject getContent() {
        return content;
    }

    public Container getContainer() {
        return (Container) content;
    }

    public float getScreenX() {
        return getX();
    }

    public void setScreenX(float value) {
        setX(value);
    }

    public float getScreenY() {
        return getY();
    }

    public void setScreenY(float value) {
        setY(value);
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
        // Stored in the inherited distance field, which updateZOrder compares among siblings.
        distance = value;
        updateScale();
        if (zOrderUpdateEnabled) {
            updateZOrder();
        }
    }

    public float getZScale() {
        // !(worldZ > 0) also catches NaN, 0 and negative depths, which give 1. A
        // perspectiveDistance of 100 at worldZ 200 gives 0.5.
        return Float.isNaN(perspectiveDistance) || !(worldZ > 0) ? 1 : perspectiveDistance / worldZ;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float value) {
        scale = value;
        updateScale();
    }

    /** The scale the actor shows at: its own, by depth. */
    public float getDobScale() {
        // A scale of 2 at a depth scale of 0.5 shows at 1.
        return scale * getZScale();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean value) {
        idle = value;
    }

    /** The local point in the stage's space, in place. */
    public Point localToGlobal(Point p) {
        // Writes the result into p and returns it.
        return localToGlobal(p, p);
    }

    private void updateScale() {
        setScaleX(getDobScale());
        setScaleY(getDobScale());
    }

    /** Behind the siblings that are nearer (of a smaller distance), in front of the others. */
    private void updateZOrder() {
        if (parent == null) {
            return;
        }
        List<DisplayObject> children = parent.getChildren();
        // The children list is reordered in place. With siblings at distances 300 and 100, a
        // worldZ of 200 puts the actor between them, at index 1.
        children.remove(this);
        int index = 0;
        // NaN distances never count as smaller, so the actor goes after them.
        while (index < children.size() && !(children.get(index).distance < worldZ)) {
            index++;
        }
        children.add(index, this);
    }

    public float getWorldX() {
        return getX();
    }

    public void setWorldX(float value) {
        setX(value);
    }

    public float getWorldY() {
        return getY();
    }

    public void setWorldY(float value) {
        setY(value);
    }

    public boolean isFlipX() {
        return flipX;
    }

    public void setFlipX(boolean value) {
        if (flipX == value) {
            return;
        }
        flipX = value;
        // The flip negates the content's scale, so 1.5 becomes -1.5; the guard above keeps the
        // sign in step with flipX.
        content.setScaleX(-content.getScaleX());
        onFlipX.dispatch(Event.create());
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
    }

    /** The actor's own step over dt milliseconds; a plain actor has none. */
    public void tick(long dt) {
    }

    /** Moves by the velocity over dt milliseconds. */
    public void move(long dt) {
        // At vx 50 over 200 ms, the actor moves 50 × 0.2 = 10 units.
        float sec = dt / 1000f;
        setWorldX(getWorldX() + vx * sec);
        setWorldY(getWorldY() + vy * sec);
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }

    public void setTicker(FrameTicker value) {
        // Setting the same ticker again does not add the listener twice.
        if (ticker == value) {
            return;
        }
        if (ticker != null) {
            ticker.onTick.remove(onTick);
        }
        ticker = value;
        if (value != null) {
            value.onTick.add(onTick);
        }
    }
}
