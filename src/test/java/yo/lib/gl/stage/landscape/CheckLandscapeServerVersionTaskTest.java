package yo.lib.gl.stage.landscape;

import static org.junit.Assert.*;
import static yo.lib.gl.stage.landscape.LandscapeManifestLoadTaskTest.run;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import landscape.url.LandscapeUrls;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckLandscapeServerVersionTaskTest {

    private static LandscapeManifest manifestOfVersion(int version) throws Exception {
        String json = "{\"version\": " + version + ", \"views\": [{\"id\": \"day\", \"width\": 64, \"height\": 32, \"horizonLevel\": 20}]}";
        return LandscapeManifest.loadJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void marksARedownloadWhenTheServerVersionIsNewerOnly() throws Exception {
        StubServer server = StubServer.start();
        String serverUrl = LandscapeUrls.serverUrl;
        LandscapeUrls.serverUrl = server.baseUrl();
        try {
            String id = LandscapeUrls.getLandscapeUrl("meadow");
            LandscapeInfo info = new LandscapeInfo(id);
            info.setManifest(manifestOfVersion(2));
            LandscapeInfoCollection.put(info);

            assertTrue(run(new CheckLandscapeServerVersionTask(id)).isSuccess());
            assertFalse(info.isRedownloadPending());

            info.setManifest(manifestOfVersion(1));
            assertTrue(run(new CheckLandscapeServerVersionTask(id)).isSuccess());
            assertTrue(info.isRedownloadPending());
        } finally {
            LandscapeUrls.serverUrl = serverUrl;
            server.stop();
        }
    }
}
