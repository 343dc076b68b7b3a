/*
 * Checks that a texture from the appdata server is downloaded once, kept under the app's files
 * folder, recorded as used in the options database, and then reloaded from disk. The load helper
 * builds an AppdataBaseTexture on the renderer's root container, runs its load task until it
 * finishes, and asserts success and a width of 4. The downloads helper counts the server's
 * requests for the texture's path. The single test calls load several times in order, moving or
 * deleting the cached file between calls, so each step relies on the file state the previous one
 * left.
 */
package yo.lib.gl.stage.util;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.platform.device.MemoryMonitor;
import app.database.FileEntity;
import app.render.AsyncTask;
import app.render.RecordingGLES20;
import app.render.TextureRegion;
import app.render.TextureSprite;
import options.database.OptionsDatabaseHolder;
import rs.lib.mp.time.TimeUtils;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class AppdataTextureTest {
    private static final String PATH = "textures/sun.png";
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    private AppRenderer renderer;

    @Before
    public void start() throws Exception {
        renderer = StageTesting.renderer();
    }

    /**
     * Each call creates a new texture object, so an unchanged download count after a later call
     * shows the file was found on disk, not fetched again.
     */
    private AppdataBaseTexture load() throws Exception {
        AppdataBaseTexture texture = new AppdataBaseTexture(renderer.rootContainer, PATH);
        AsyncTask task = texture.getLoadTaskBuilder().create();
        task.start();
        StageTesting.idleUntil(task::isFinished);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        assertEquals(4, texture.getWidth());
        return texture;
    }

    private int downloads() {
        // Collections.frequency counts every request whose path equals the appdata path, so
        // repeated fetches add up: after the cache file is deleted the count becomes 2.
        return Collections.frequency(servers.server.fileRequests(), "/appdata/" + PATH);
    }

    @Test
    public void aTextureOfTheAppdataServerDownloadsOnceAndIsThenTakenFromDisk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppdataBaseTexture first = load();
        File file = new File(app.getFilesDir(), "appdata/" + PATH);
        assertTrue(file.isFile());
        assertEquals(1, downloads());
        renderer.rootContainer.addChild(new TextureSprite(new TextureRegion(first, null)));
        // The recording is cleared just before the frame, so draws.get(0) is the first draw of
        // this frame, which uses the sprite's texture.
        RecordingGLES20.reset();
        renderer.onDrawFrame(null);
        assertNotEquals(-1, first.getGlTextureName());
        assertEquals(first.getGlTextureName(), RecordingGLES20.draws.get(0).texture);
        // marked as used, for a month
        StageTesting.idleUntil(() -> !entities().isEmpty());
        FileEntity entity = entities().get(0);
        assertEquals(PATH, entity.getPath());
        // 29 days is 29 * 24 * 3600000 = 2,505,600,000 ms, which is beyond int range; the long
        // literal makes the last multiplication run in long.
        assertTrue(TimeUtils.toTimeMs(entity.getExpiration()) > TimeUtils.now() + 29 * 24 * 3600000L);

        load();
        assertEquals(1, downloads());

        // a file the appdata purge moved to the storage folder comes back from there
        File stored = new File(MemoryMonitor.getStorageDir(app), "appdata/" + PATH);
        stored.getParentFile().mkdirs();
        // The rename puts the file only in the storage folder, as the purge leaves it, so the next
        // load must bring it back from there without a new request.
        assertTrue(file.renameTo(stored));
        load();
        assertEquals(1, downloads());
        assertTrue(file.isFile());
        assertFalse(stored.exists());

        file.delete();
        // With the file deleted and the first texture disposed, nothing local remains, so this
        // load fetches again and the count becomes 2.
        first.dispose();
        load();
        assertEquals(2, downloads());
    }

    private static List<FileEntity> entities() {
        return OptionsDatabaseHolder.instance.getOptions().getFileEntityQueries().selectAll().executeAsList();
    }
}
