package rs.lib.gl.track;

import core.lib.script.Script;
import rs.lib.gl.animation.Track;

/**
 * Plays a track as a script: once by default, repeatCount times, or without end for -1, and
 * finishes after the last play. clipEndListener is told of each end of the clip first.
 */
public class TrackScript extends Script {
    public Track.ClipEndListener clipEndListener;

    private final Track track;
    private int repeatCount = 1;
    private int playCount;

    /**
     * Runs at each end of the clip: counts the play, tells the outer listener, then replays the
     * track or finishes.
     */
    private final Track.ClipEndListener onClipEnd = t -> {
        playCount++;
        if (clipEndListener != null) {
            clipEndListener.onEvent(t);
        }
        // If the outer listener stopped the script, nothing more is done.
        if (!myIsRunning) {
            return;
        }
        // For example, repeatCount 3 plays three times and finishes at the third end. A count of 0
        // still plays once.
        if (repeatCount == -1 || playCount < repeatCount) {
            // Playing an ended track rewinds it, while a paused script leaves it stopped.
            t.setPlay(myIsPlay);
        } else {
            finish();
        }
    };

    public TrackScript(Track track) {
        this.track = track;
    }

    public void setRepeatCount(int value) {
        repeatCount = value;
    }

    @Override
    protected void doStart() {
        // The count starts again on each start.
        playCount = 0;
        track.clipEndListener = onClipEnd;
        track.setPlay(myIsPlay);
    }

    @Override
    protected void doPlay(boolean value) {
        if (myIsRunning) {
            track.setPlay(value);
        }
    }

    @Override
    protected void doFinish() {
        // Only this script's own listener is removed, so one set since by another owner stays.
        if (track.clipEndListener == onClipEnd) {
            track.clipEndListener = null;
        }
        track.stop();
    }
}
