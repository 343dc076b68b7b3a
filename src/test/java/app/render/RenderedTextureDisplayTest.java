/*
 * Checks RenderedTextureDisplay on a real renderer with GL calls recorded. One frame must draw the
 * display's container into its render texture's framebuffer, then draw the display sprite from
 * that texture to the screen. Removing the display from the stage must dispose it, empty its
 * container and unregister its texture.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bitmap.DecodedTexture;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class RenderedTextureDisplayTest {

    @Test
    public void drawsItsContainerIntoATextureAndShowsItAsASprite() {
        AppRenderer renderer = StageTesting.renderer();
        BaseTexture t = renderer.loadTextureFromFile("content.png", true, -1);
        // The texture's pixels are set directly from a 16×16 decoded buffer.
        t.setPixelBuffer(DecodedTexture.create(16, 16, "content"));
        RenderedTextureDisplay display = new RenderedTextureDisplay(renderer);
        display.getContainer().addChild(new TextureSprite(new TextureRegion(t, null)));
        renderer.rootContainer.addChild(display);
        renderer.rootContainer.addChild(display.getDisplaySprite());
        // Cleared here so that draws holds only the frame below.
        RecordingGLES20.reset();

        renderer.onDrawFrame(null);

        // Two draw calls: the content into the texture, then the sprite onto the screen.
        assertEquals(2, RecordingGLES20.draws.size());
        RecordingGLES20.Draw content = RecordingGLES20.draws.get(0);
        RenderTexture target = display.getRenderTexture();
        // Framebuffer 0 is the screen, so a nonzero id shows the content was drawn off screen into
        // the texture.
        assertNotEquals(0, target.framebufferId);
        assertEquals(target.framebufferId, content.framebuffer);
        assertEquals(t.getGlTextureName(), content.texture);
        RecordingGLES20.Draw shown = RecordingGLES20.draws.get(1);
        assertEquals(0, shown.framebuffer);
        assertEquals(target.getGlTextureName(), shown.texture);
        // flipped: the texture's first row is drawn at the bottom of the viewport
        assertEquals(600f, shown.vertices[1], 0.001f);
        assertEquals(800f, shown.vertices[24], 0.001f);
        assertEquals(0f, shown.vertices[25], 0.001f);
    }

    @Test
    public void removedFromTheStageItDisposesItself() {
        AppRenderer renderer = StageTesting.renderer();
        RenderedTextureDisplay display = new RenderedTextureDisplay(renderer);
        display.getContainer().addChild(new UnitQuad());
        renderer.rootContainer.addChild(display);

        // Removal alone, with no dispose call, must free the display.
        renderer.rootContainer.removeChild(display);

        assertTrue(display.isDisposed());
        assertEquals(0, display.getContainer().getChildren().size());
        assertFalse(renderer.getTextureManager().isRegistered(display.getRenderTexture()));
    }
}
