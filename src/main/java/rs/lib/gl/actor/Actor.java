package rs.lib.gl.actor;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;

/**
 * A display object that moves in the world: it holds its content, stands at worldX, worldY, faces
 * its direction (1 toward smaller x, 2 toward larger x) and tick() moves it by its velocity, vx
 * and vy in units per second.
 */
public class Actor extends Container {
    public float vx = 0;
    public float vy = 0;
    private final DisplayObject content;
    private int direction = 2;

    public Actor(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    public DisplayObject getContent() {
        return content;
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

    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
    }

    /** Moves by the velocity over dt milliseconds. */
    public void tick(long dt) {
        float sec = dt / 1000f;
        setWorldX(getWorldX() + vx * sec);
        setWorldY(getWorldY() + vy * sec);
    }
}
