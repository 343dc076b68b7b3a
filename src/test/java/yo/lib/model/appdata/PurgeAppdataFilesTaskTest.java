/*
 * Checks the appdata purge that follows application creation. A file whose entity expires in the
 * future stays in the appdata folder. An expired file, and a file with no entity, move to the
 * storage folder. The landscape/village entity covers the tree.png in its subfolder, so that file
 * moves as expired. A moved file keeps its content.
 */
package yo.lib.model.appdata;

import static org.junit.Assert.*;
import static yo.lib.model.landscape.LandscapeRepositoryTest.waitFor;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.platform.device.MemoryMonitor;
import app.database.FileEntityQueries;
import options.database.OptionsDatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class PurgeAppdataFilesTaskTest {

    private static File write(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        // Each file holds its own path as UTF-8, so the copy found in storage can be matched to
        // the file it came from.
        Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void appStartMovesExpiredFilesAndFilesWithoutEntityToTheStorageFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OptionsDatabaseHolder.reopen();
        FileEntityQueries entities = OptionsDatabaseHolder.instance.getOptions().getFileEntityQueries();
        // The sky entity expires far in the future and the village entity is long past, so each
        // falls on one side of the expiry check.
        entities.insertOrReplace("texture/sky.png", "2999-01-01 00:00:00");
        entities.insertOrReplace("landscape/village", "2001-01-01 00:00:00");
        File appdata = new File(app.getFilesDir(), "appdata");
        File valid = write(appdata, "texture/sky.png");
        File expired = write(appdata, "landscape/village/winter/tree.png");
        File orphan = write(appdata, "texture/old.png");

        app.onCreate();
        File storage = new File(MemoryMonitor.getStorageDir(app), "appdata");
        // The purge may finish after onCreate returns, so the test polls until both moved files
        // appear in storage.
        waitFor(() -> new File(storage, "texture/old.png").isFile() && new File(storage, "landscape/village/winter/tree.png").isFile());

        assertTrue(valid.isFile());
        assertFalse(expired.exists());
        assertFalse(orphan.exists());
        assertFalse(new File(storage, "texture/sky.png").exists());
        assertEquals("texture/old.png", new String(Files.readAllBytes(new File(storage, "texture/old.png").toPath()), StandardCharsets.UTF_8));
    }
}
