/*
 * Drives TrackScript and ScriptSequence on Robolectric's main looper and moves its virtual clock
 * with idle, so frame changes can be checked at exact instants. Each track is built from plain
 * quads, one per frame. The tests check frame stepping at the track's fps, which frame is visible,
 * backwards play when flipped, repeat counts, pausing, clip-end and finish callbacks, and how a
 * ScriptSequence starts its scripts in order and cancels them.
 */
package rs.lib.gl.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.render.UnitQuad;
import core.base.script.ScriptSequence;
import rs.lib.gl.animation.Clip;
import rs.lib.gl.animation.Track;
import rs.lib.gl.animation.TrackStack;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;

@RunWith(RobolectricTestRunner.class)
public class TrackScriptTest {

    /**
     * Builds a track whose clip holds one UnitQuad per frame; the assertions read frames as 1 to
     * frames while playing and 0 before a clip has started.
     */
    private static Track track(String name, int frames) {
        List<DisplayObject> list = new ArrayList<>();
        for (int i = 0; i < frames; i++) list.add(new UnitQuad());
        return new Track(name, new Clip(list));
    }

    /**
     * Moves the main looper's clock forward by ms and runs the work that falls due in that span,
     * which is how the scripts' delayed frame steps get to run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aTrackScriptPlaysTheFramesAtTheTrackFpsAndFinishes() {
        Container host = new Container();
        Track walk = track("walk", 5);
        TrackStack stack = new TrackStack(host, List.of(track("graze", 3), walk));
        // createDisplay picks the track by name from the stack and puts its clip into the host as
        // the first child.
        Track track = stack.createDisplay("walk");
        assertSame(walk, track);
        assertSame(walk.getClip(), host.getChildAt(0));
        // At 10 fps a frame lasts 100 ms: the start shows frame 1, 100 ms later frame 2, 400 ms
        // later frame 5, and the finish comes one frame later, at 500 ms.
        track.setFps(10);
        TrackScript script = new TrackScript(track);
        List<String> finished = new ArrayList<>();
        // Records whether the script ended by completing or by being cancelled.
        script.onFinishCallback = s -> finished.add(s.isComplete() ? "complete" : "cancelled");

        script.start();
        assertEquals(1, track.getClip().getFrame());
        assertTrue(track.getClip().getChildAt(0).isVisible());
        idle(100);
        assertEquals(2, track.getClip().getFrame());
        // Only the current frame's quad is visible; the previous one is hidden when the frame
        // advances.
        assertFalse(track.getClip().getChildAt(0).isVisible());
        assertTrue(track.getClip().getChildAt(1).isVisible());
        idle(300);
        assertEquals(5, track.getClip().getFrame());
        // The last frame is still shown for its full 100 ms before the script completes.
        assertTrue(finished.isEmpty());
        idle(100);
        assertEquals(List.of("complete"), finished);
        assertFalse(script.isRunning());
        idle(500);
        // Once finished, more time leaves the clip on its last frame.
        assertEquals(5, track.getClip().getFrame());
    }

    @Test
    public void aFlippedRepeatedTrackPlaysBackwardsEachTimeAndPausesWithTheScript() {
        Track track = track("head_down", 3);
        track.setFps(10);
        // Flipped plays the frames from last to first: 3, then 2, then 1.
        track.setFlipped(true);
        TrackScript script = new TrackScript(track);
        // With two repeats the clip plays twice, and clipEndListener counts the end of each pass.
        script.setRepeatCount(2);
        int[] ends = {0};
        script.clipEndListener = t -> ends[0]++;
        script.start();
        assertEquals(3, track.getClip().getFrame());
        idle(200);
        assertEquals(1, track.getClip().getFrame());
        script.setPlay(false);
        // While paused the frame stays put, and the paused second does not count toward the
        // current frame's time.
        idle(1000);
        assertEquals(1, track.getClip().getFrame());
        script.setPlay(true);
        // After resuming, 100 ms ends the first pass (one end) and restarts at frame 3; 300 ms
        // more steps through 3, 2, 1 and ends the second pass, completing the script.
        idle(100);
        assertEquals(1, ends[0]);
        assertEquals(3, track.getClip().getFrame());
        idle(300);
        assertEquals(2, ends[0]);
        assertTrue(script.isComplete());
    }

    @Test
    public void aScriptSequenceRunsItsScriptsInOrder() {
        Track first = track("start_walk_left", 2);
        Track second = track("walk", 2);
        first.setFps(10);
        second.setFps(10);
        ScriptSequence sequence = new ScriptSequence();
        List<String> log = new ArrayList<>();
        TrackScript a = new TrackScript(first);
        a.onFinishCallback = s -> log.add("start_walk_left");
        TrackScript b = new TrackScript(second);
        b.onFinishCallback = s -> log.add("walk");
        sequence.add(a);
        sequence.add(b);
        sequence.onFinishCallback = s -> log.add("sequence");

        sequence.start();
        // Only the first script has started; the second clip stays at frame 0 until its turn.
        assertEquals(1, first.getClip().getFrame());
        assertEquals(0, second.getClip().getFrame());
        // Two frames at 10 fps end the first script at 200 ms, and the second starts at once on
        // its frame 1.
        idle(200);
        assertEquals(List.of("start_walk_left"), log);
        assertEquals(1, second.getClip().getFrame());
        idle(200);
        // The sequence's own callback fires after its last script's.
        assertEquals(List.of("start_walk_left", "walk", "sequence"), log);
        assertTrue(sequence.isComplete());
    }

    @Test
    public void cancellingASequenceCancelsTheRunningScriptAndSkipsTheRest() {
        Track first = track("graze_left", 4);
        Track second = track("walk", 2);
        // No fps is set here; the test checks only that frames stop moving after the cancel, not
        // their rate.
        ScriptSequence sequence = new ScriptSequence();
        TrackScript a = new TrackScript(first);
        TrackScript b = new TrackScript(second);
        sequence.add(a);
        sequence.add(b);
        sequence.start();
        idle(40);

        // Cancelling mid-run cancels the script that is running, never starts the next one and
        // marks the sequence cancelled.
        sequence.cancel();

        assertTrue(a.isCancelled());
        assertFalse(b.isRunning());
        assertTrue(sequence.isCancelled());
        // The frame taken right after the cancel must not change over another second.
        int frame = first.getClip().getFrame();
        idle(1000);
        assertEquals(frame, first.getClip().getFrame());
        assertEquals(0, second.getClip().getFrame());
    }
}
