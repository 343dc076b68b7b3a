/*
 * Drives the sprite batcher through a full renderer frame and reads back the draw calls that the
 * recording GLES20 shadow captures. Each test builds a display tree on the renderer's root
 * container and calls onDrawFrame once. It then checks the number of draws, their texture, blend
 * and quad counts, and the raw vertex floats. Those floats use a stride of 12 per corner, with
 * position at offsets 0 and 1; sprites put their light colour at 4 to 6 and alpha at 7, and
 * UnitQuad puts its colour at 8 to 11.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bitmap.DecodedTexture;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Rectangle;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class SpriteBatcherTest {
    private AppRenderer renderer;

    @Before
    public void setUp() {
        renderer = StageTesting.renderer();
        // Cleared after the renderer is built, so the recorded draws come only from the frame each
        // test runs.
        RecordingGLES20.reset();
    }

    /**
     * Gives a square texture of size pixels a decoded pixel buffer; without one a sprite is not
     * drawn, as the last test shows.
     */
    private BaseTexture texture(int size) {
        BaseTexture t = renderer.loadTextureFromFile("t" + size + ".png", true, -1);
        t.setPixelBuffer(DecodedTexture.create(size, size, "t" + size));
        return t;
    }

    /**
     * Five sprites should give four draws. The two of texture a share one draw. The plain b sprite
     * starts a new draw on the texture change, and the screen-blended b sprite starts another on
     * the blend change. The clipped sprite takes a fourth, although its texture and blend match
     * the draw before it.
     */
    @Test
    public void batchesQuadsOfOneTextureAndSplitsOnTextureBlendAndClip() {
        BaseTexture a = texture(64);
        BaseTexture b = texture(32);
        Container layer = new Container();
        layer.setAlpha(0.5f);
        renderer.rootContainer.addChild(layer);
        TextureSprite a1 = new TextureSprite(new TextureRegion(a, null));
        a1.setX(10);
        a1.setY(20);
        a1.setScaleX(2);
        a1.setScaleY(2);
        a1.setAlpha(0.5f);
        a1.setVertexColor(0, 0xff8000);
        layer.addChild(a1);
        layer.addChild(new TextureSprite(new TextureRegion(a, null)));
        layer.addChild(new TextureSprite(new TextureRegion(b, null)));
        TextureSprite screen = new TextureSprite(new TextureRegion(b, null));
        screen.setBlendMode(TextureSprite.BLEND_SCREEN);
        layer.addChild(screen);
        // Double-brace initialisation sets the clip rectangle from an anonymous subclass, giving a
        // 100 by 100 clip at the origin.
        Container clipped = new Container() {
            {
                clipRect = new Rectangle(0, 0, 100, 100);
            }
        };
        TextureSprite inClip = new TextureSprite(new TextureRegion(b, null));
        inClip.setBlendMode(TextureSprite.BLEND_SCREEN);
        clipped.addChild(inClip);
        renderer.rootContainer.addChild(clipped);

        renderer.onDrawFrame(null);

        assertEquals(4, RecordingGLES20.draws.size());
        RecordingGLES20.Draw first = RecordingGLES20.draws.get(0);
        assertEquals(2, first.quads);
        assertEquals(a.getGlTextureName(), first.texture);
        assertEquals(b.getGlTextureName(), RecordingGLES20.draws.get(1).texture);
        // The screen blend shows as a destination factor of GL_ONE in both draws that use it.
        assertEquals(android.opengl.GLES20.GL_ONE, RecordingGLES20.draws.get(2).blendDst);
        assertEquals(android.opengl.GLES20.GL_ONE, RecordingGLES20.draws.get(3).blendDst);
        assertEquals(1, RecordingGLES20.draws.get(3).quads);
        // The renderer's draw count of five matches the five sprites, while only four GL draws are
        // made.
        assertEquals(5, renderer.getDrawCount());
        // a1: corners scaled by 2 from (10, 20), light of vertex 0 is its colour, alpha 0.5 * 0.5
        float[] v = first.vertices;
        // The 64-pixel texture scaled by 2 spans 128, so the corners run from (10, 20) to (10 +
        // 128, 20 + 128).
        float[][] corners = {{10, 20}, {138, 20}, {138, 148}, {10, 148}};
        for (int i = 0; i < 4; i++) {
            assertEquals(corners[i][0], v[i * 12], 0.001f);
            assertEquals(corners[i][1], v[i * 12 + 1], 0.001f);
            assertEquals(0.25f, v[i * 12 + 7], 0.001f);
        }
        // Vertex 1, the top-right corner, holds 1 at offset 2.
        assertEquals(1f, v[2 + 12], 0.001f);
        // 0xff8000 splits into red 255, green 128 and blue 0, so green reads 128/255 and blue
        // reads 0.
        assertEquals(128 / 255f, v[5], 0.001f);
        assertEquals(0f, v[6], 0.001f);
    }

    /**
     * A blue vertex colour with alpha 0.5 under a quad alpha of 0.5 gives 0.25 at offset 11. The
     * plain white quad shares the single draw with it.
     */
    @Test
    public void unitQuadTakesItsColourFromCoversAndJoinsTheBatch() {
        UnitQuad quad = new UnitQuad();
        quad.setSize(100, 50);
        quad.setVertexColor(0, 0x0000ff, 0.5f);
        quad.setAlpha(0.5f);
        renderer.rootContainer.addChild(quad);
        UnitQuad white = new UnitQuad();
        renderer.rootContainer.addChild(white);

        renderer.onDrawFrame(null);

        assertEquals(1, RecordingGLES20.draws.size());
        float[] v = RecordingGLES20.draws.get(0).vertices;
        // Offset 12 is vertex 1's x and offset 25 is vertex 2's y, matching the 100 by 50 size.
        assertEquals(100f, v[12], 0.001f);
        assertEquals(50f, v[25], 0.001f);
        // Offset 4 stays 0, while the blue lands in the cover colour at offset 10.
        assertEquals(0f, v[4], 0.001f);
        assertEquals(1f, v[10], 0.001f);
        assertEquals(0.25f, v[11], 0.001f);
        // the white quad: setColor(0xffffff) in its constructor
        assertEquals(1f, v[48 + 8], 0.001f);
        assertEquals(1f, v[48 + 11], 0.001f);
    }

    /**
     * A 64 by 32 texture given a width of 128 keeps its 2:1 ratio, so its height becomes 64.
     */
    @Test
    public void aSpriteKeepingItsAspectRatioTakesAWidthAndItsHeightFollows() {
        BaseTexture t = renderer.loadTextureFromFile("wide.png", true, -1);
        t.setPixelBuffer(DecodedTexture.create(64, 32, "wide"));
        TextureSprite sprite = new TextureSprite(new TextureRegion(t, null));
        sprite.setKeepAspectRatio(true);
        sprite.setWidth(128);
        renderer.rootContainer.addChild(sprite);

        renderer.onDrawFrame(null);

        // the bottom-right corner
        float[] v = RecordingGLES20.draws.get(0).vertices;
        assertEquals(128f, v[24], 0.001f);
        assertEquals(64f, v[25], 0.001f);
    }

    /**
     * A texture with a size but no pixel buffer is skipped: no draw is recorded and it never gets
     * a GL name, which stays -1.
     */
    @Test
    public void spritesWithoutPixelsAreNotDrawn() {
        BaseTexture t = renderer.loadTextureFromFile("missing.png", true, -1);
        t.setWidth(16);
        t.setHeight(16);
        renderer.rootContainer.addChild(new TextureSprite(new TextureRegion(t, null)));

        renderer.onDrawFrame(null);

        assertEquals(0, RecordingGLES20.draws.size());
        assertEquals(-1, t.getGlTextureName());
    }
}
