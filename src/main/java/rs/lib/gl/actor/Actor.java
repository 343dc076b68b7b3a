package rs.lib.gl.actor;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.FrameTicker;

/**
 * A display object that moves in the world: it holds its content, stands at worldX, worldY, faces
 * its direction (1 toward smaller x, 2 toward larger x) and tick() moves it by its velocity, vx
 * and vy in units per second. With a ticker it moves on each of its ticks while it plays.
 */
public class Actor extends Container {
    public float vx = 0;
    public float vy = 0;
    private final DisplayObject content;
    private int direction = 2;
    private boolean play = false;
    private FrameTicker ticker;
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

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }

    public void setTicker(FrameTicker value) {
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
