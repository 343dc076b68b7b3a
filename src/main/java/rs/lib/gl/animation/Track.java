package rs.lib.gl.animation;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;

/**
 * Plays a clip's frames from the first frame to the last (-1 is the clip's last), or the other way
 * when flipped, at fps frames a second. When the last frame has shown for its time the track stops
 * and tells clipEndListener; playing it again starts it over.
 */
public class Track {

    public interface ClipEndListener {
        void onEvent(Track track);
    }

    public ClipEndListener clipEndListener;

    private final String name;
    private final Clip clip;
    private int fps = 30;
    private int firstFrame = 1;
    private int lastFrame = -1;
    private boolean flipped = false;
    private boolean play = false;
    private boolean ended = true;
    private Timer timer;

    private final EventListener<Event> tick = e -> nextFrame();

    public Track(String name, Clip clip) {
        this.name = name;
        this.clip = clip;
    }

    public String getName() {
        return name;
    }

    public Clip getClip() {
        return clip;
    }

    public void setFps(int value) {
        fps = value;
        if (timer != null) {
            // The delay is in whole milliseconds; for example, 30 fps gives 33. An fps of 0 throws
            // ArithmeticException.
            timer.setDelay(1000 / fps);
        }
    }

    public void setFirstFrame(int value) {
        firstFrame = value;
    }

    public void setLastFrame(int value) {
        lastFrame = value;
    }

    public void setFlipped(boolean value) {
        flipped = value;
    }

    public void setPlay(boolean value) {
        // Playing a track that is already playing does not restart it.
        if (play == value) {
            return;
        }
        play = value;
        if (!value) {
            if (timer != null) {
                timer.stop();
            }
            return;
        }
        // Only an ended track starts over. Pausing and then playing again resumes from the frame
        // shown.
        if (ended) {
            rewind();
        }
        // The timer is made on the first play and kept, so setFps and later plays reuse it.
        if (timer == null) {
            timer = new Timer(1000 / fps);
            timer.getOnTick().add(tick);
        }
        timer.start();
    }

    public void stop() {
        setPlay(false);
    }

    /** Shows the frame the track starts from; the next play starts there. */
    void rewind() {
        ended = false;
        clip.setFrame(flipped ? end() : firstFrame);
    }

    private int end() {
        return lastFrame == -1 ? clip.getFrameCount() : lastFrame;
    }

    private void nextFrame() {
        int frame = clip.getFrame() + (flipped ? -1 : 1);
        // Stepping past either bound, in either direction, ends the track, and the last frame
        // stays shown.
        if (frame > end() || frame < firstFrame) {
            // ended and play are set before the listener runs, so a listener that plays again
            // starts over from rewind.
            ended = true;
            setPlay(false);
            if (clipEndListener != null) {
                clipEndListener.onEvent(this);
            }
            return;
        }
        clip.setFrame(frame);
    }
}
