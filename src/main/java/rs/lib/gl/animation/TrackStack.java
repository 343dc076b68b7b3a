package rs.lib.gl.animation;

import java.util.List;

import app.core.Log;
import rs.lib.mp.display.Container;

/**
 * The tracks of an actor, of which one shows in its host at a time.
 */
public class TrackStack {
    private final Container host;
    private final List<Track> tracks;
    private Track current;
    private boolean disposed = false;

    public TrackStack(Container host, List<Track> tracks) {
        this.host = host;
        this.tracks = tracks;
    }

    /** Shows the named track at its first frame, not playing; null if there is none of that name. */
    public Track createDisplay(String name) {
        Track track = null;
        // The loop does not stop at a match, so the last track of that name wins.
        for (Track t : tracks) {
            if (t.getName().equals(name)) {
                track = t;
            }
        }
        if (track == null) {
            Log.error("TrackStack, track not found, name=" + name);
            return null;
        }
        if (current != null) {
            current.stop();
            // Only the clip of a different track is taken out of the host.
            if (current != track) {
                host.removeChild(current.getClip());
            }
        }
        current = track;
        host.addChild(track.getClip());
        // Rewinding marks the track not ended, so a later play starts from the frame shown here
        // rather than rewinding again.
        track.rewind();
        return track;
    }

    /** Shows the named track and plays it. */
    public Track selectTrackByName(String name) {
        Track track = createDisplay(name);
        if (track != null) {
            track.setPlay(true);
        }
        return track;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Stops the current track and takes its clip out of the host. A second call only sets disposed
     * again.
     */
    public void dispose() {
        if (current != null) {
            current.stop();
            host.removeChild(current.getClip());
            current = null;
        }
        disposed = true;
    }
}
