/*
 * Loads real textures from the assets through TextureLoadTask, using Robolectric's native
 * graphics. It checks what happens to their pixels and GL names across upload and surface loss. A
 * loaded texture keeps its pixel buffer until a frame uploads it. Recreating the surface drops the
 * GL name, and the texture manager's reload task restores the pixels for a new upload. Two loads
 * of one path share one bitmap, and a missing file ends the task with an error.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.mp.task.LoadTask;
import yo.app.AppRenderer;
import yo.host.TestHost;
import yo.app.MainActivity;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class TextureLoadTaskTest {
    // A PNG of the platform's assets, which the app's AssetManager reads along with its own.
    private static final String ASSET = "images/android-logo-mask.png";

    /**
     * Waits through TestHost until the task reports that it has finished.
     */
    private static void await(LoadTask task) throws InterruptedException {
        TestHost.waitFor(task::isFinished);
    }

    @Test
    public void anAssetTextureLoadsIsBoundAndIsReloadedAfterASurfaceLoss() throws Exception {
        AppRenderer renderer = StageTesting.renderer();
        TextureLoadTask task = new TextureLoadTask(renderer, ASSET, false);
        // The texture is read before start, so the task holds its BaseTexture from construction.
        BaseTexture texture = task.myBaseTexture;
        task.start();
        await(task);
        assertTrue(task.isSuccess());
        assertNotNull(texture.getPixelBuffer());
        assertNotEquals(-1, texture.getWidth());
        renderer.rootContainer.addChild(new TextureSprite(new TextureRegion(texture, null)));
        // Cleared after loading, so that draw 0 is the sprite's.
        RecordingGLES20.reset();

        renderer.onDrawFrame(null);

        int name = texture.getGlTextureName();
        assertNotEquals(-1, name);
        assertEquals(name, RecordingGLES20.draws.get(0).texture);
        // not persistent: the pixels are given back after the upload
        assertNull(texture.getPixelBuffer());

        // Creating and sizing the surface again resets the texture's name to -1 and gives the
        // manager a reload task to wait on.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        assertEquals(-1, texture.getGlTextureName());
        await(renderer.getTextureManager().getReloadTask());
        assertNotNull(texture.getPixelBuffer());
        RecordingGLES20.reset();
        renderer.onDrawFrame(null);

        assertNotEquals(-1, texture.getGlTextureName());
        // The reloaded pixels are uploaded under a fresh name, not the one recorded before the
        // loss.
        assertNotEquals(name, texture.getGlTextureName());
        // The launcher's landscape (the village) may draw first.
        assertTrue(RecordingGLES20.draws.stream().anyMatch(d -> d.texture == texture.getGlTextureName()));
    }

    @Test
    public void twoTexturesOfOnePathKeepTheirPixelsUntilEachIsUploaded() throws Exception {
        AppRenderer renderer = StageTesting.renderer();
        TextureLoadTask first = new TextureLoadTask(renderer, ASSET, false);
        first.start();
        await(first);
        // the second takes the bitmap the manager keeps for the path
        TextureLoadTask second = new TextureLoadTask(renderer, ASSET, false);
        second.start();
        await(second);
        // Both tasks hold the very same pixel buffer object.
        assertSame(first.myBaseTexture.getPixelBuffer(), second.myBaseTexture.getPixelBuffer());
        renderer.rootContainer.addChild(new TextureSprite(new TextureRegion(first.myBaseTexture, null)));
        renderer.rootContainer.addChild(new TextureSprite(new TextureRegion(second.myBaseTexture, null)));
        RecordingGLES20.reset();

        renderer.onDrawFrame(null);

        // Each texture gets its own draw, and the second one, uploaded last, has released the
        // shared pixels as well.
        assertEquals(2, RecordingGLES20.draws.size());
        assertNotEquals(-1, second.myBaseTexture.getGlTextureName());
        assertNull(second.myBaseTexture.getPixelBuffer());
    }

    @Test
    public void aMissingFileEndsTheTaskWithAnError() throws Exception {
        // Unlike the other tests, this one builds the whole activity, creates its surface and uses
        // the two-argument constructor.
        AppRenderer renderer = Robolectric.buildActivity(MainActivity.class).setup().get().getRenderer();
        renderer.onSurfaceCreated(null, null);
        TextureLoadTask task = new TextureLoadTask(renderer, "/no/such.png");
        task.start();
        await(task);

        // The error is set and no pixel buffer is left on the texture.
        assertNotNull(task.getError());
        assertNull(task.myBaseTexture.getPixelBuffer());
    }
}
