/*
 * Tests the balloons part of the seasonal landscape: the looks BalloonFactory picks, one balloon's
 * flight across the view, and a part whose sprite tree fails to load. The flight test launches
 * through SeasonalLandscapeTest and draws frames until the part has made a balloon. It then
 * re-randomises that balloon 400 times, sorting each body pattern into a kind by reading its
 * cells' colour transforms. Finally it ticks the balloon until it is disposed, checking each step
 * against its velocity.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.landscape.seasonal.SeasonalLandscape;
import app.landscape.seasonal.SeasonalLandscapeTest;
import app.render.RecordingGLES20;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class BalloonsTest {
    /**
     * Colours allowed in the two rainbow kinds; a pattern that uses only these, and more than two
     * of them, counts as a rainbow.
     */
    private static final Set<Integer> RAINBOW = new HashSet<>(Arrays.asList(0xdc6569, 0xfeaa42, 0xf6ea38, 0x69b24c, 0x1d89d5, 0x8b75a5));
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    /**
     * Balloons sit two levels under the part's display object, inside a child container. Returns
     * the first one found, or null before any exists or after the last is removed.
     */
    private static Balloon findBalloon(BalloonsPart part) {
        for (DisplayObject child : ((Container) part.dob).getChildren()) {
            for (DisplayObject b : ((Container) child).getChildren()) {
                if (b instanceof Balloon) return (Balloon) b;
            }
        }
        return null;
    }

    /** The kind of pattern of the body's 5 rows of 9 cells. */
    private static String kind(Container balloon) {
        Container body = (Container) balloon.getChildByName("body_mc");
        int[][] c = new int[5][9];
        Set<Integer> colors = new HashSet<>();
        for (int r = 0; r < 5; r++) {
            for (int k = 0; k < 9; k++) {
                float[] ct = body.getChildByName("p" + (r + 1) + "_" + (k + 1)).requestColorTransform();
                // Entries 4, 5 and 6 of the colour transform are each scaled to 0..255 and packed
                // into one 0xRRGGBB int, the form of the colour constants compared below.
                c[r][k] = Math.round(ct[4] * 255) << 16 | Math.round(ct[5] * 255) << 8 | Math.round(ct[6] * 255);
                colors.add(c[r][k]);
            }
        }
        // rows stays true only if each row is a single colour, and columns only if each column is;
        // either one makes the pattern striped.
        boolean rows = true;
        boolean columns = true;
        for (int r = 0; r < 5; r++) {
            for (int k = 0; k < 9; k++) {
                rows &= c[r][k] == c[r][0];
                columns &= c[r][k] == c[0][k];
            }
        }
        // The order of checks matters. One colour is always solid, even a rainbow colour. A
        // pattern with two rainbow colours skips the rainbow check and becomes stripes or flag.
        if (colors.size() == 1) return "solid";
        if (colors.contains(0x0263b4)) return "usa";
        if (colors.equals(new HashSet<>(Arrays.asList(0xf6ea38, 0x1d89d5)))) return "cross";
        if (RAINBOW.containsAll(colors) && colors.size() > 2) return rows || columns ? "rainbowStripes" : "rainbowSquares";
        if (colors.size() == 2 && (rows || columns)) return "stripes";
        return "flag";
    }

    @Test
    public void aBalloonOfEachKindTakesOffRisesDriftsWithTheWindAndLeavesTheView() throws Exception {
        AppRenderer renderer = SeasonalLandscapeTest.launch();
        BalloonsPart part = ((SeasonalLandscape) renderer.getYoStage().getLandscape()).balloonsPart;
        StageTesting.drawUntil(renderer, () -> findBalloon(part) != null);
        Balloon balloon = findBalloon(part);

        BalloonFactory factory = new BalloonFactory(renderer.getYoStage().getModel());
        Set<String> kinds = new HashSet<>();
        // 400 draws give each of the seven kinds many chances to appear; the set must hold all
        // seven and nothing else.
        for (int i = 0; i < 400; i++) {
            factory.randomiseBalloon(balloon.getContainer());
            kinds.add(kind(balloon.getContainer()));
        }
        assertEquals(new HashSet<>(List.of("solid", "usa", "cross", "rainbowStripes", "rainbowSquares", "stripes", "flag")), kinds);

        // Berlin's wind blows at 9 m/s toward larger x.
        float x = balloon.getWorldX();
        float y = balloon.getWorldY();
        float top = y;
        // Each tick(1000) is one step; the loop stops as soon as the balloon disposes itself, with
        // 200 steps as the cap.
        for (int i = 0; i < 200 && !balloon.isDisposed(); i++) {
            balloon.tick(1000);
            // Deeper balloons cross more slowly.
            assertEquals(x + balloon.vx * balloon.getZScale(), balloon.getWorldX(), 0.01f);
            x = balloon.getWorldX();
            top = Math.min(top, balloon.getWorldY());
        }
        // The balloon rose at some point (top is the smallest y), ended disposed, and was past the
        // part's right edge by then. The next frame drops it from the tree.
        assertTrue(top < y);
        assertTrue(balloon.isDisposed());
        assertTrue(x > part.getBounds().getWidth());
        renderer.onDrawFrame(null);
        assertNull(findBalloon(part));
    }

    @Test
    public void aSpriteTreeThatFailsToLoadGivesThePartNoContent() throws Exception {
        AppRenderer renderer = SeasonalLandscapeTest.launch();
        BalloonsPart part = ((SeasonalLandscape) renderer.getYoStage().getLandscape()).balloonsPart;
        // Pointing the model's clip folder at "nowhere" before the new part is added and a frame
        // drawn makes its sprite tree fail to load.
        renderer.getYoStage().getModel().clipDir = "nowhere";
        BalloonsPart failing = new BalloonsPart("failing", "#first");
        part.parent.add(failing);
        renderer.onDrawFrame(null);
        assertTrue(((Container) failing.dob).getChildren().isEmpty());
    }
}
