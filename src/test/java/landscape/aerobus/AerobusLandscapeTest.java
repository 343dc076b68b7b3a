/*
 * Launches the app on the airport landscape with a London home and drives its aerobus part frame
 * by frame. With flights disabled, the tests start planes by special events and follow them
 * through the stage ticker and the main looper. They then check a night plane's lights and labels
 * by setting the model's moment. framesUntil advances both clocks together in 50 ms steps, since
 * the planes move on ticks while their scripts wait on looper timers.
 */
package landscape.aerobus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.Log;
import app.core.landscape.builtin.NativeLandscapeId;
import app.render.RecordingGLES20;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.FrameTicker;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class AerobusLandscapeTest {
    /**
     * JUnit rule from StageTesting, applied around each test.
     */
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    private YoStage yoStage;

    /**
     * Log.flightsDisabled is static, so it is switched back on after every test, including one
     * that fails.
     */
    @After
    public void flightsOn() {
        Log.flightsDisabled = false;
    }

    /** The planes on the aerobus part's ground. */
    private static List<Actor> planes(AerobusLandscapePart part) {
        // Only the Actor children of the content container count as planes.
        List<Actor> planes = new ArrayList<>();
        for (DisplayObject child : part.getContentContainer().getChildren()) {
            if (child instanceof Actor) planes.add((Actor) child);
        }
        return planes;
    }

    /** Runs 50 ms frames of the stage's ticker (which moves the planes) and of the looper (their scripts' timers) until done. */
    private void framesUntil(BooleanSupplier done) {
        FrameTicker ticker = yoStage.getModel().ticker;
        // Gives up after 400 frames, which is twenty seconds of simulated time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            // The delta is set before each dispatch, so every tick advances by 50 ms.
            ticker.deltaMs = 50;
            ticker.onTick.dispatch(Event.create());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The launcher showing the airport, with flights off; its aerobus part once its planes have loaded. */
    private AerobusLandscapePart launch() throws Exception {
        // Disabled before the launch, so the part loads with flights off.
        Log.flightsDisabled = true;
        AppRenderer renderer = StageTesting.launch(StageTesting.londonHome(NativeLandscapeId.AEROBUS));
        yoStage = renderer.getYoStage();
        // Draws frames until the landscape is the aerobus one. The first child of its land is the
        // aerobus part, whose sprite tree must have loaded.
        StageTesting.drawUntil(renderer, () -> yoStage.getLandscape() instanceof AerobusLandscape);
        AerobusLandscapePart part = (AerobusLandscapePart) yoStage.getLandscape().getLand().children.get(0);
        assertNotNull(part.getSpriteTree());
        return part;
    }

    @Test
    public void aPlaneTakesOffAcrossOneLandsOnTheGroundLineAndTheNextFlightFollows() throws Exception {
        AerobusLandscapePart part = launch();
        Landscape landscape = yoStage.getLandscape();
        // The part sits at y 800, while its planes stand at world y 18.
        assertEquals(800, part.dob.getY(), 0);
        float width = landscape.getLand().getWidth();

        landscape.specialEvent("q");
        Actor plane = planes(part).get(0);
        float x0 = plane.getWorldX();
        assertEquals(18, plane.getWorldY(), 0);
        // Tracks the lowest world y reached, which must fall below the starting 18. By the time
        // the plane is removed, it has moved farther than the land's width.
        float[] top = {18};
        framesUntil(() -> {
            top[0] = Math.min(top[0], plane.getWorldY());
            return plane.parent == null;
        });
        assertTrue(Math.abs(plane.getWorldX() - x0) > width);
        assertTrue(top[0] < 18);
        assertTrue(planes(part).isEmpty());

        landscape.specialEvent("w");
        Actor lander = planes(part).get(0);
        // The landing plane starts above the top, at a world y below 0, and stops when vy reaches
        // 0, at y 18.
        assertTrue(lander.getWorldY() < 0);
        framesUntil(() -> lander.vy == 0);
        assertEquals(18, lander.getWorldY(), 0);
        // Switching flights back on lets the lander leave and a following plane appear by itself.
        Log.flightsDisabled = false;
        framesUntil(() -> lander.parent == null);
        assertTrue(planes(part).isEmpty());
        framesUntil(() -> planes(part).size() == 1);
    }

    private void setHour(int hour) {
        // Sets the model's moment to the given UTC hour on a fixed January day and commits it;
        // London keeps UTC in winter.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(2024, Calendar.JANUARY, 15, hour, 0, 0);
        yoStage.getModel().momentModel.moment.setTimeMs(c.getTimeInMillis());
        yoStage.getModel().momentModel.moment.commit();
    }

    @Test
    public void aPlaneShowsItsLightsAtNightTheWingLightGreenOrRedByHeadingAndItsLabelsReadable() throws Exception {
        AerobusLandscapePart part = launch();
        setHour(12);
        // At noon the wing light is hidden; at midnight both it and the cabin light show.
        PlanePart plane = part.createPlane(part.getTakeOffPart(), "airAsia");
        Container content = plane.getActor().getContainer();
        SpriteTree tree = part.getSpriteTree();
        DisplayObject wing = tree.findChild(content, "closeWingLight_mc");
        DisplayObject label = tree.findChild(content, "label");
        assertFalse(wing.isVisible());

        setHour(0);
        assertTrue(wing.isVisible());
        assertTrue(tree.findChild(content, "cabinLight_mc").isVisible());
        // Offsets 4 to 6 of the colour transform read green for the unflipped plane.
        float[] ct = wing.requestColorTransform();
        assertArrayEquals(new float[]{0, 1, 0}, new float[]{ct[4], ct[5], ct[6]}, 0);
        // The label's x scale is -1 on the unflipped plane.
        plane.updateLabels();
        assertEquals(-1, label.getScaleX(), 0);

        // The array from requestColorTransform is read again without a new request, so the flip
        // must change it in place, to red, and the label's scale to 1.
        plane.getActor().setFlipX(true);
        assertArrayEquals(new float[]{1, 0, 0}, new float[]{ct[4], ct[5], ct[6]}, 0);
        plane.updateLabels();
        assertEquals(1, label.getScaleX(), 0);
    }
}
