package app.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class ProgressBar2Test {

    /** The y of the 4 corners of the first quad of the frame's first draw. */
    private static float[] firstQuadYs(AppRenderer renderer) {
        RecordingGLES20.reset();
        renderer.onDrawFrame(null);
        float[] v = RecordingGLES20.draws.get(0).vertices;
        // Each corner takes 12 floats with y second, so the ys sit at 1, 13, 25 and 37.
        return new float[]{v[1], v[13], v[25], v[37]};
    }

    @Test
    public void progressMovesTheFill() {
        AppRenderer renderer = StageTesting.renderer();
        ProgressBar2 bar = new ProgressBar2();
        // A 1x1 bar scaled to 100 by 40, placed at y 100.
        bar.setSize(1, 1);
        bar.setScaleX(100);
        bar.setScaleY(40);
        bar.setY(100);
        UnitQuad background = new UnitQuad();
        bar.setBackground(background);
        renderer.rootContainer.addChild(bar);

        // the fill draws the background flipped to half height, through the bar's transform
        float[] empty = firstQuadYs(renderer);
        assertEquals(100, empty[0], 0.001);
        assertEquals(80, empty[2], 0.001);

        bar.setProgress(1);
        float[] full = firstQuadYs(renderer);
        // Progress shifts the fill by progress times 20, half of 40: 0 gives 100, 0.5 gives 110, 1
        // gives 120.
        assertEquals(120, full[0], 0.001);
        assertEquals(100, full[2], 0.001);

        bar.setProgress(0.5f);
        assertEquals(110, firstQuadYs(renderer)[0], 0.001);
        // the gradient is laid out to the bar's size and drawn after the fill
        assertEquals(2, RecordingGLES20.draws.size());
        float[] g = RecordingGLES20.draws.get(1).vertices;
        // The third corner's x and y: the bar's far corner at 100 and 100 + 40 = 140.
        assertEquals(100, g[24], 0.001);
        assertEquals(140, g[25], 0.001);
    }
}
