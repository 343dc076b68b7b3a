/*
 * Checks that CheckLandscapeServerVersionTask marks a landscape for redownload only when its local
 * manifest version is below the server's. The meadow manifest served by the StubServer of the
 * Servers rule is version 2, so a local version 2 leaves nothing pending and a local version 1
 * sets the flag.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.*;
import static yo.lib.gl.stage.landscape.LandscapeManifestLoadTaskTest.run;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import landscape.url.LandscapeUrls;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
public class CheckLandscapeServerVersionTaskTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    /**
     * A one-view manifest built in memory, so that only the version changes between the two runs.
     */
    private static LandscapeManifest manifestOfVersion(int version) throws Exception {
        String json = "{\"version\": " + version + ", \"views\": [{\"id\": \"day\", \"width\": 64, \"height\": 32, \"horizonLevel\": 20}]}";
        return LandscapeManifest.loadJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void marksARedownloadWhenTheServerVersionIsNewerOnly() throws Exception {
        String id = LandscapeUrls.getLandscapeUrl("meadow");
        LandscapeInfo info = new LandscapeInfo(id);
        info.setManifest(manifestOfVersion(2));
        // The task is given only the id, so the info goes into the shared collection where that id
        // finds it.
        LandscapeInfoCollection.put(info);

        assertTrue(run(new CheckLandscapeServerVersionTask(id)).isSuccess());
        assertFalse(info.isRedownloadPending());

        // Lowering the local version below the server's 2 turns the same check into a pending
        // redownload.
        info.setManifest(manifestOfVersion(1));
        assertTrue(run(new CheckLandscapeServerVersionTask(id)).isSuccess());
        assertTrue(info.isRedownloadPending());
    }
}
