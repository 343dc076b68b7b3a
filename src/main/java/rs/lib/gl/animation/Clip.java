package rs.lib.gl.animation;

import java.util.List;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;

/**
 * The frames of an animation as children, of which one shows at a time. Frames count from 1.
 */
public class Clip extends Container {
    private int frame = 0;

    public Clip(List<DisplayObject> frames) {
        for (DisplayObject f : frames) {
            // Frames start hidden, so none shows until setFrame picks one.
            f.setVisible(false);
            addChild(f);
        }
    }

    public int getFrameCount() {
        return getChildren().size();
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int value) {
        frame = value;
        List<DisplayObject> frames = getChildren();
        for (int i = 0; i < frames.size(); i++) {
            // Frame n is child n - 1. Frame 0, or any number outside 1 to count, hides every
            // frame.
            frames.get(i).setVisible(i == value - 1);
        }
    }
}
