/*
 * Serves a temporary folder through a local stub HTTP server and points LandscapeUrls at it, then
 * runs JsonLoadTask on those files through LandscapeManifestLoadTaskTest.run before checking the
 * result. One test parses a valid file; the other checks the error details for a missing file and
 * for broken JSON.
 */
package rs.lib.mp.json;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import landscape.url.LandscapeUrls;
import stub.StubServer;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTaskTest;

@RunWith(RobolectricTestRunner.class)
public class JsonLoadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        // The files sit under l/abc, the path that getFileUrl with id abc resolves to on this
        // server.
        File dir = tmp.newFolder("l", "abc");
        Files.write(new File(dir, "landscape.ywlj").toPath(), "{\"version\": 3}".getBytes(StandardCharsets.UTF_8));
        // The content is cut off after the key, so it cannot be parsed.
        Files.write(new File(dir, "broken.ywlj").toPath(), "{\"version\": ".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take any free port; baseUrl reports the real one.
        server = new StubServer(tmp.getRoot(), 0);
        // The static server URL is saved here and put back in stopServer, so other tests see the
        // value they expect.
        serverUrl = LandscapeUrls.serverUrl;
        LandscapeUrls.serverUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        LandscapeUrls.serverUrl = serverUrl;
        server.stop();
    }

    private static JsonLoadTask load(String fileName) throws InterruptedException {
        return LandscapeManifestLoadTaskTest.run(new JsonLoadTask(LandscapeUrls.getFileUrl("abc", fileName)));
    }

    @Test
    public void downloadsAndParsesJsonFromTheServer() throws Exception {
        JsonLoadTask task = load("landscape.ywlj");
        assertTrue(task.isSuccess());
        // The fallback of 1 would show a missing key; reading 3 proves the file was parsed.
        assertEquals(3, JsonUtil.getInt(task.getJson(), "version", 1));
    }

    @Test
    public void aServerErrorOrBrokenJsonEndsInAnRsError() throws Exception {
        JsonLoadTask missing = load("missing.ywlj");
        // A missing file ends in details starting with HTTP 404 and leaves no JSON.
        assertTrue(missing.getError().getDetails().startsWith("HTTP 404"));
        assertNull(missing.getJson());
        JsonLoadTask broken = load("broken.ywlj");
        assertTrue(broken.getError().getDetails().startsWith("Not JSON"));
    }
}
