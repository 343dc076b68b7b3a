package rs.lib.mp.display;

import android.animation.ValueAnimator;

import java.util.ArrayList;

import app.render.TouchEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.style.color.ColorPalette;
import rs.lib.mp.time.Timer;
import rs.lib.mp.ui.skin.Skin;

/**
 * The root of a display tree, drawn by its renderer over the background colour. It passes touches
 * to the interactive nodes they hit.
 */
public class Stage extends Container {
    private final Renderer renderer;
    /** Red, green and blue, 0..1. */
    private final float[] backgroundColor = {0, 0, 0};
    private final Skin skin = new Skin();
    private final ColorPalette palette = new ColorPalette(skin);
    /** The key events (KeyEventWrapper) for the focused UI. */
    private final Signal<Event> input = new Signal<>();
    private int width;
    private int height;
    /** The nodes the current gesture goes to, the one hit first, then its interactive ancestors. */
    private ArrayList<DisplayObject> touchTargets;
    private final Point touchPoint = new Point();
    private Timer halfDayTimer;

    public Stage(Renderer renderer) {
        this.renderer = renderer;
        // The stage is its own stage, so nodes added to it get it through addChildAt.
        stage = this;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Wider than high. */
    public boolean isWide() {
        return width > height;
    }

    public Signal<Event> getInput() {
        return input;
    }

    /** Ticks every 12 hours from the first call, on the thread of that call, until the stage is disposed. */
    public Signal<Event> getHalfDayTickSignal() {
        if (halfDayTimer == null) {
            // 12 × 3,600,000 ms = 43,200,000 ms, which is 12 hours; the long literal keeps the
            // product a long.
            halfDayTimer = new Timer(12 * 3600000L);
            halfDayTimer.start();
        }
        return halfDayTimer.getOnTick();
    }

    @Override
    public void dispose() {
        if (halfDayTimer != null) {
            halfDayTimer.dispose();
        }
        super.dispose();
    }

    /** Whether the stage's animations run: off (the system's animator scale is 0), things show at once in their end state. */
    public static class Animation {
        public boolean isDisabled() {
            return !ValueAnimator.areAnimatorsEnabled();
        }
    }

    private final Animation animation = new Animation();

    public Animation getAnimation() {
        return animation;
    }

    public Skin getSkin() {
        return skin;
    }

    public ColorPalette getPalette() {
        return palette;
    }

    /**
     * A down touch picks the topmost interactive node under it; that node and its interactive
     * ancestors get the gesture's events through onMotion until the up, each after the other
     * until one marks the event consumed.
     */
    public void handleTouch(TouchEvent e) {
        if (e.isDownAction()) {
            // Each down starts a fresh list, replacing the targets of a gesture that never got its
            // up.
            touchTargets = new ArrayList<>();
            DisplayObject hit = findTouchTarget(this, e.getX(), e.getY());
            e.target = hit;
            // The hit node is interactive, so it comes first in the list; its interactive
            // ancestors follow, innermost first.
            for (DisplayObject d = hit; d != null; d = d.parent) {
                if (d.getInteractive()) {
                    touchTargets.add(d);
                }
            }
        }
        ArrayList<DisplayObject> targets = touchTargets;
        // Events with no down before them, or after the up, go nowhere.
        if (targets == null) {
            return;
        }
        if (e.isUpAction()) {
            // Cleared before the dispatch. The up still reaches the targets through the local
            // list, and the next gesture starts clean even if a listener throws.
            touchTargets = null;
        }
        if (!targets.isEmpty()) {
            e.target = targets.get(0);
        }
        for (DisplayObject d : targets) {
            d.onMotion.dispatch(e);
            if (e.consumed) {
                break;
            }
        }
    }

    private DisplayObject findTouchTarget(DisplayObject d, float x, float y) {
        if (!d.isVisible()) {
            return null;
        }
        if (d instanceof Container) {
            ArrayList<DisplayObject> children = new ArrayList<>(((Container) d).getChildren());
            // The last child is checked first because it is drawn on top.
            for (int i = children.size() - 1; i >= 0; i--) {
                DisplayObject hit = findTouchTarget(children.get(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // Children are checked before their parent, so the deepest hit wins. The stage itself is
        // never a target.
        if (d.getInteractive() && d != this) {
            touchPoint.setX(x);
            touchPoint.setY(y);
            // Uses the world transform from the last updateTransform.
            d.globalToLocal(touchPoint, touchPoint);
            if (d.hitTest(touchPoint.getX(), touchPoint.getY())) {
                return d;
            }
        }
        return null;
    }
}
