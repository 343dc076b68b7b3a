/*
 * Runs BitmapRequestLoadTask and BitmapLoadTask on Robolectric with native graphics, so PNGs are
 * really encoded and decoded. Each test starts its tasks, blocks in await until they finish, then
 * checks the outcome. The tests cover the sizes and pixels decoded from an asset, a file and a
 * resource; one shared load behind two requests for the same path, released by the last holder;
 * errors for unreadable sources; and cancellation of a load that no request counts.
 */
package app.bitmap;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.Log;
import rs.lib.mp.task.LoadTask;
import yo.host.ui.location.ScreenTestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapRequestLoadTaskTest {
    // A PNG of the platform's assets, which the app's AssetManager reads along with its own.
    private static final String ASSET = "images/android-logo-mask.png";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls through ScreenTestSupport.waitFor until every given task reports finished, whether it
     * succeeded, failed or was cancelled.
     */
    private static void await(LoadTask... tasks) throws InterruptedException {
        ScreenTestSupport.waitFor(() -> Arrays.stream(tasks).allMatch(LoadTask::isFinished));
    }

    /**
     * Only width and height are compared; the expected bitmap is decoded by the platform from the
     * same source.
     */
    private static void assertSize(Bitmap expected, DecodedBitmap bitmap) {
        assertEquals(expected.getWidth(), bitmap.getWidth());
        assertEquals(expected.getHeight(), bitmap.getHeight());
    }

    @Test
    public void loadsFromAssetsFromAFileAndFromAResource() throws Exception {
        // A 3×2 PNG, blue with a red pixel at 0,0, so the decoded pixel order can be checked as
        // well as the size.
        File file = tmp.newFile("pixels.png");
        Bitmap source = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        source.setPixel(0, 0, Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As these calls use it, the boolean marks an asset path (true) or a file path (false).
        BitmapRequestLoadTask fromAssets = new BitmapRequestLoadTask(ASSET, true, "test");
        BitmapRequestLoadTask fromFile = new BitmapRequestLoadTask(file.getPath(), false, "test");
        BitmapRequestLoadTask fromResource = new BitmapRequestLoadTask(context, android.R.drawable.star_big_on, "test");
        fromAssets.start();
        fromFile.start();
        fromResource.start();
        await(fromAssets, fromFile, fromResource);

        assertTrue(fromAssets.isSuccess());
        try (InputStream in = context.getAssets().open(ASSET)) {
            assertSize(BitmapFactory.decodeStream(in), fromAssets.getBitmap());
        }
        assertTrue(fromFile.isSuccess());
        assertSize(source, fromFile.getBitmap());
        // RGBA bytes: the red pixel at 0,0, then a blue one
        ByteBuffer pixels = fromFile.getBitmap().getBuffer();
        // Rewinding first makes the read start at the first pixel, whatever position the buffer
        // was left at.
        pixels.rewind();
        byte[] rgba = new byte[8];
        pixels.get(rgba);
        assertArrayEquals(new byte[] {-1, 0, 0, -1, 0, 0, -1, -1}, rgba);
        assertTrue(fromResource.isSuccess());
        try (InputStream in = context.getResources().openRawResource(android.R.drawable.star_big_on)) {
            assertSize(BitmapFactory.decodeStream(in), fromResource.getBitmap());
        }
        // The resource load leaves the decoded bitmap in the manager under the same context and
        // id, as the very same object.
        assertSame(fromResource.getBitmap(), BitmapManager.getInstance().getBitmapForResource(context, android.R.drawable.star_big_on));
    }

    @Test
    public void twoRequestsShareOneLoadAndTheLastReleaseDropsTheBitmap() throws Exception {
        // The count may have grown in earlier tests, so only the difference is checked: two
        // requests for one asset must start just one load.
        int started = Log.startedCount;
        BitmapRequestLoadTask first = new BitmapRequestLoadTask(ASSET, true, "first");
        BitmapRequestLoadTask second = new BitmapRequestLoadTask(ASSET, true, "second");
        first.start();
        second.start();
        await(first, second);

        assertEquals(started + 1, Log.startedCount);
        DecodedBitmap bitmap = first.getBitmap();
        assertNotNull(bitmap);
        assertSame(bitmap, second.getBitmap());
        // The first release leaves the bitmap in the manager and unreleased, since the second
        // request still holds it.
        first.releaseBitmap();
        assertSame(bitmap, BitmapManager.getInstance().getBitmapForPath(ASSET, true));
        assertFalse(bitmap.isReleased());
        // The last release empties the manager and releases the bitmap itself.
        second.releaseBitmap();
        assertFalse(BitmapManager.getInstance().hasItems());
        assertTrue(bitmap.isReleased());
    }

    @Test
    public void aMissingFileOrAnUndecodableResourceEndsInAnError() throws Exception {
        BitmapRequestLoadTask task = new BitmapRequestLoadTask(new File(tmp.getRoot(), "missing.png").getPath(), false, "test");
        // A raw resource that is not an image, so decoding it fails.
        BitmapRequestLoadTask resource = new BitmapRequestLoadTask(context, yo.app.R.raw.mapstyle_night, "test");
        task.start();
        resource.start();
        await(task, resource);
        assertNotNull(task.getError());
        assertNull(task.getBitmap());
        assertNotNull(resource.getError());
    }

    @Test
    public void aLoadThatNoRequestWantsAnyMoreEndsCancelledWithoutPixels() throws Exception {
        // No request counts this load, so the manager releases what it decodes.
        BitmapLoadTask task = new BitmapLoadTask(ASSET, true);
        task.start();
        await(task);
        assertTrue(task.isCancelled());
        assertNull(task.getPixelBuffer());
    }
}
