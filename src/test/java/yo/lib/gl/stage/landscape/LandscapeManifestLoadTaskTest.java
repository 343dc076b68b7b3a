/*
 * Tests LandscapeManifestLoadTask on each source a landscape id can name: the server, a local
 * folder, a zip file and a content URI. Each test runs a task through run(), which blocks until
 * the task finishes, then reads the LandscapeInfo that the task left in LandscapeInfoCollection.
 * The meadow stub manifest on disk is the reference. Its bytes are compared with the copy saved on
 * the device, and its fields are checked by assertMeadowManifest. A cut-off file tests the error
 * path, and the harbor stub tests finding views by id.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import landscape.url.LandscapeUrls;
import rs.lib.mp.RsError;
import yo.host.TestHost;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
public class LandscapeManifestLoadTaskTest {
    /**
     * Read from the working directory; the first test shows the server returns these same bytes
     * for the meadow landscape.
     */
    static final File MANIFEST = new File("stubs/data/l/meadow/landscape.ywlj");

    private Application app;
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Shared with the other landscape tests: starts the task, blocks in TestHost.waitFor until
     * isFinished holds, and returns the same task so callers can read isSuccess or getError.
     */
    public static <T extends rs.lib.mp.task.LoadTask> T run(T task) throws InterruptedException {
        task.start();
        TestHost.waitFor(task::isFinished);
        return task;
    }

    /**
     * Meadow's default view has no id, is 64 wide with its horizon at 20, has a sky range that
     * also ends at 20, and has a far depth of 1200 m. The info's default view must be the
     * manifest's own default view object.
     */
    private static void assertMeadowManifest(LandscapeInfo info) {
        LandscapeManifest manifest = info.getManifest();
        assertEquals(2, manifest.getVersion());
        LandscapeViewManifest view = info.getDefaultView().getManifest();
        assertSame(manifest.getDefaultView(), view);
        assertNull(view.getId());
        assertEquals(64, view.getWidth());
        assertEquals(20, view.getHorizonLevel());
        assertEquals(20f, view.getSkyLevelRange().getEnd(), 0f);
        assertEquals(1200f, view.getDepthInfo().getFarMeters(), 0f);
    }

    @Test
    public void loadsTheManifestFromTheServerIntoTheLandscapeFolder() throws Exception {
        String id = LandscapeUrls.getLandscapeUrl("meadow");
        assertTrue(run(new LandscapeManifestLoadTask(id)).isSuccess());

        LandscapeInfo info = LandscapeInfoCollection.get(id);
        assertMeadowManifest(info);
        // A server landscape is stored under landscape/<name> in the files folder, and that folder
        // becomes its local path. The saved manifest must match the served one byte for byte.
        File dir = new File(app.getFilesDir(), "landscape/meadow");
        assertEquals(dir.getAbsolutePath(), info.getLocalPath());
        assertArrayEquals(Files.readAllBytes(MANIFEST.toPath()), Files.readAllBytes(new File(dir, "landscape.ywlj").toPath()));
    }

    @Test
    public void loadsTheManifestFromAFolderAZipFileAndAContentUri() throws Exception {
        // Three sources of one manifest. In the zip the manifest is the second entry, after the
        // photo, so the task must find it by name rather than take the first entry.
        File dir = new File(app.getFilesDir(), "folder");
        dir.mkdirs();
        Files.copy(MANIFEST.toPath(), new File(dir, "landscape.ywlj").toPath());
        File zip = new File(app.getFilesDir(), "meadow.yla");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(Files.readAllBytes(new File("stubs/data/l/meadow/photo.jpg").toPath()));
            out.putNextEntry(new ZipEntry("landscape.ywlj"));
            out.write(Files.readAllBytes(MANIFEST.toPath()));
        }
        Uri content = Uri.parse("content://yo.app.test/documents/meadow.yla");
        // Robolectric's ContentResolver shadow returns this stream when the URI is opened, so the
        // zip is reached without a content provider.
        shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(zip));

        String folderId = LandscapeInfo.buildLocalLandscapeId(dir);
        String zipId = LandscapeInfo.buildLocalLandscapeId(zip);
        // The content URI string serves as the id as it is; the folder and zip ids come from
        // buildLocalLandscapeId.
        for (String id : new String[]{folderId, zipId, content.toString()}) {
            assertTrue(id, run(new LandscapeManifestLoadTask(id)).isSuccess());
            assertMeadowManifest(LandscapeInfoCollection.get(id));
        }
        assertEquals(dir.getAbsolutePath(), LandscapeInfoCollection.get(folderId).getLocalPath());
        assertEquals(zip.getAbsolutePath(), LandscapeInfoCollection.get(zipId).getLocalPath());
        // A content URI has no file behind it, so its info keeps a null local path, while the
        // folder and zip infos point at their files.
        assertNull(LandscapeInfoCollection.get(content.toString()).getLocalPath());
    }

    @Test
    public void aBrokenManifestEndsInAnErrorAndIsRemoved() throws Exception {
        // The JSON stops right after the views array opens, so parsing must fail.
        File dir = new File(app.getFilesDir(), "broken");
        dir.mkdirs();
        File manifest = new File(dir, "landscape.ywlj");
        Files.write(manifest.toPath(), "{\"version\": 2, \"views\": [".getBytes(StandardCharsets.UTF_8));
        String id = LandscapeInfo.buildLocalLandscapeId(dir);

        // On a parse error the task fails with id "error" and message "Manifest JSON error". It
        // also deletes the broken file and adds no info to the collection.
        LandscapeManifestLoadTask task = run(new LandscapeManifestLoadTask(id));
        assertFalse(task.isSuccess());
        RsError error = task.getError();
        assertEquals("error", error.getId());
        assertEquals("Manifest JSON error", error.getMessage());
        assertFalse(manifest.exists());
        assertNull(LandscapeInfoCollection.get(id));
    }

    @Test
    public void eachViewIsFoundByItsIdTheDefaultOneToo() throws Exception {
        // No task runs here: the harbor manifest is parsed straight into an info. The default view
        // must answer to "day", and a second view to "night".
        LandscapeInfo info = new LandscapeInfo("harbor");
        try (FileInputStream in = new FileInputStream("stubs/data/l/harbor/landscape.ywlj")) {
            info.setManifest(LandscapeManifest.loadJson(in));
        }
        assertSame(info.getDefaultView(), info.findViewById("day"));
        assertEquals("night", info.findViewById("night").getId());
    }
}
