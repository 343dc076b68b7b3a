/*
 * Runs the horse's behaviour scripts in a live landscape started by SeasonalLandscapeTest.launch,
 * with native graphics and GLES calls recorded by a shadow. The horse's own script is cancelled
 * first so each test drives the horse alone. The main looper times most scripts and tests advance
 * it with idleFor. Some steps also follow the wall clock or frames, so those tests also sleep real
 * time or draw frames through the renderer. The checks cover the order in which a sequence
 * finishes its scripts, the walk's movement per frame, graze timing and the head-down clip.
 */
package yo.lib.gl.animals.horse.script;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.landscape.seasonal.SeasonalLandscapeTest;
import app.render.RecordingGLES20;
import core.base.script.ScriptSequence;
import core.lib.script.Script;
import rs.lib.gl.animation.Clip;
import rs.lib.mp.display.DisplayObject;
import yo.app.AppRenderer;
import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class HorseScriptsTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    private AppRenderer renderer;
    private Horse horse;

    @Before
    public void start() throws Exception {
        renderer = SeasonalLandscapeTest.launch();
        horse = SeasonalLandscapeTest.horsePart(renderer, 0).getHorse();
        // Cancelling the running script leaves the horse free, so the test's scripts do not
        // compete with it.
        horse.script.cancel();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theHorseScriptsRunOneAfterAnotherAndFinish() throws Exception {
        float x = horse.getWorldX();
        float ground = horse.getWorldY();
        ArrayList<String> finished = new ArrayList<>();
        ScriptSequence sequence = new ScriptSequence();
        HorseStepScript step = new HorseStepScript(horse);
        step.setStepCount(3);
        HorseHeadScript head = new HorseHeadScript(horse);
        head.direction = 4;
        HorseGrazeScript graze = new HorseGrazeScript(horse);
        graze.setLifeDelaySec(1);
        HorseStandIdleScript idle = new HorseStandIdleScript(horse);
        idle.delay = 300;
        HorseFlyScript fly = new HorseFlyScript(horse);
        fly.setGroundY(ground);
        // Each finish records the script's class name and marks it cancelled if it ended without
        // completing, so the assertion checks both order and completion.
        for (Script s : new Script[]{new HorseStartScript(horse), step, new HorseStopScript(horse), head, graze, idle, fly}) {
            s.onFinishCallback = f -> finished.add(f.getClass().getSimpleName() + (f.isComplete() ? "" : " cancelled"));
            sequence.add(s);
        }
        sequence.start();
        // Fifteen seconds of looper time goes to the scripts that the looper times.
        idle(15);
        // The flight keeps the wall clock's time.
        for (int i = 0; i < 300 && !sequence.isComplete(); i++) {
            // Each pass advances both clocks by 33 ms, for at most 300 passes, which is about ten
            // seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(33);
        }

        assertEquals("[HorseStartScript, HorseStepScript, HorseStopScript, HorseHeadScript, HorseGrazeScript,"
                + " HorseStandIdleScript, HorseFlyScript]", finished.toString());
        assertTrue(sequence.isComplete());
        assertNotEquals(x, horse.getWorldX(), 0f);
        // The flight must end at the ground height it was given, while the earlier steps moved the
        // horse sideways.
        assertEquals(ground, horse.getWorldY(), 0f);
        assertTrue(horse.headDown);

        HorseBrowseScriptAlpha browse = new HorseBrowseScriptAlpha(horse);
        int[] controlPoints = {0};
        // Counts control-point events to show the browse script drives the horse. It is still
        // running after five seconds, so it is cancelled.
        horse.onControlPoint.add(e -> controlPoints[0]++);
        browse.start();
        idle(5);
        assertTrue(browse.isRunning());
        assertTrue(controlPoints[0] > 0);
        browse.cancel();
    }

    @Test
    public void aWalkMovesTheHorseByItsSpeedOnceItsStartHasSlidIt() throws Exception {
        // The drawUntil call below treats a change of firstLeg from 0 as the sign that the start
        // has slid the horse.
        horse.firstLeg = 0;
        HorseWalkScript walk = new HorseWalkScript(horse);
        walk.setStepCount(3);
        walk.start();
        // The start slides the horse on its own timer, which has not ticked yet: a frame does not move it.
        float x = horse.getWorldX();
        Thread.sleep(50);
        renderer.onDrawFrame(null);
        assertEquals(x, horse.getWorldX(), 0f);
        StageTesting.drawUntil(renderer, () -> horse.firstLeg != 0);
        x = horse.getWorldX();
        Thread.sleep(50);
        renderer.onDrawFrame(null);
        assertNotEquals(0f, horse.vx, 0f);
        // Once started, a frame moves the horse by vx times the ticker's frame time in seconds:
        // for example, vx 30 over a 50 ms frame gives 1.5.
        assertEquals(x + horse.vx * renderer.getYoStage().getModel().ticker.deltaMs / 1000f, horse.getWorldX(), 0.01f);
    }

    @Test
    public void aGrazeLastsItsLifeInSecondsThenEndsWithItsClip() {
        HorseGrazeScript graze = new HorseGrazeScript(horse);
        graze.setLifeDelaySec(2);
        long[] end = {0};
        graze.onFinishCallback = s -> end[0] = SystemClock.uptimeMillis();
        long start = SystemClock.uptimeMillis();
        graze.start();
        idle(10);
        // Lowering the head and starting a step take 0.8 s, a graze clip another 0.8 s.
        long duration = end[0] - start;
        // With a two-second life the graze ends between 2000 and 3700 ms after start. The extra
        // 1700 ms covers the 1.6 s of lowering, step and clip, with some slack.
        assertTrue("" + duration, duration >= 2000 && duration <= 2000 + 1700);
        assertTrue(graze.isComplete());
    }

    @Test
    public void loweringTheHeadPlaysTheHeadDownClipToItsLastFrame() {
        horse.firstLeg = 0;
        horse.headDown = false;
        HorseHeadScript head = new HorseHeadScript(horse);
        head.direction = 4;
        head.start();
        idle(2);
        assertTrue(head.isComplete() && horse.headDown);
        Clip clip = null;
        // The last Clip child of the horse's container is the one checked.
        for (DisplayObject d : horse.getContainer().getChildren()) if (d instanceof Clip) clip = (Clip) d;
        // the last frame shows the head down
        assertEquals(clip.getFrameCount(), clip.getFrame());
    }
}
