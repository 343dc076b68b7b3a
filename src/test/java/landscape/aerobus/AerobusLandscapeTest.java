package landscape.aerobus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.Log;
import app.core.landscape.builtin.NativeLandscapeId;
import app.render.RecordingGLES20;
import rs.lib.gl.actor.Actor;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.FrameTicker;
import stub.StubServer;
import yo.app.AppRenderer;
import yo.app.MainActivity;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class AerobusLandscapeTest {
    private StubServer server;
    private YoStage yoStage;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        StageTesting.pointServersAt(server);
    }

    @After
    public void stopServer() {
        Log.flightsDisabled = false;
        server.stop();
    }

    /** The planes on the aerobus part's ground. */
    private static List<Actor> planes(AerobusLandscapePart part) {
        List<Actor> planes = new ArrayList<>();
        for (DisplayObject child : part.getContentContainer().getChildren()) {
            if (child instanceof Actor) planes.add((Actor) child);
        }
        return planes;
    }

    /** Runs 50 ms frames of the stage's ticker (which moves the planes) and of the looper (their scripts' timers) until done. */
    private void framesUntil(BooleanSupplier done) {
        FrameTicker ticker = yoStage.getModel().ticker;
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            ticker.deltaMs = 50;
            ticker.onTick.dispatch(Event.create());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void aPlaneTakesOffAcrossOneLandsOnTheGroundLineAndTheNextFlightFollows() throws Exception {
        Log.flightsDisabled = true;
        StageTesting.restart(StageTesting.londonHome(NativeLandscapeId.AEROBUS));
        AppRenderer renderer = Robolectric.buildActivity(MainActivity.class).setup().get().getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        yoStage = renderer.getYoStage();
        StageTesting.drawUntil(renderer, () -> yoStage.getLandscape() instanceof AerobusLandscape);
        Landscape landscape = yoStage.getLandscape();
        AerobusLandscapePart part = (AerobusLandscapePart) landscape.getLand().children.get(0);
        assertNotNull(part.getSpriteTree());
        assertEquals(800, part.dob.getY(), 0);
        float width = landscape.getLand().getWidth();

        landscape.specialEvent("q");
        Actor plane = planes(part).get(0);
        float x0 = plane.getWorldX();
        assertEquals(18, plane.getWorldY(), 0);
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
        assertTrue(lander.getWorldY() < 0);
        framesUntil(() -> lander.vy == 0);
        assertEquals(18, lander.getWorldY(), 0);
        Log.flightsDisabled = false;
        framesUntil(() -> lander.parent == null);
        assertTrue(planes(part).isEmpty());
        framesUntil(() -> planes(part).size() == 1);
    }
}
