/*
 * Checks which landscapes of location 2988507 still await a notification. The location's info is
 * downloaded first. Then a meadow landscape marked not notified and a harbor landscape with its
 * default state are put in the collection. Only the meadow is listed. After every landscape is
 * marked notified, the meadow reports notified and the list is empty.
 */
package yo.lib.model;

import static org.junit.Assert.*;
import static yo.lib.gl.stage.landscape.LandscapeManifestLoadTaskTest.run;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import landscape.url.LandscapeUrls;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;

@RunWith(RobolectricTestRunner.class)
public class LocationLandscapeUtilTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Test
    public void listsTheLocationsLandscapesNotYetNotifiedAndMarksThemNotified() throws Exception {
        assertTrue(run(new LocationInfoDownloadTask(new LocationInfoRequest("2988507"))).isSuccess());
        LandscapeInfo meadow = new LandscapeInfo(LandscapeUrls.getLandscapeUrl("meadow"));
        meadow.setNotified(false);
        LandscapeInfoCollection.put(meadow);
        LandscapeInfoCollection.put(new LandscapeInfo(LandscapeUrls.getLandscapeUrl("harbor")));

        assertArrayEquals(new String[]{"meadow"}, LocationLandscapeUtil.findLandscapesToNotifyAbout("2988507"));
        LocationLandscapeUtil.markAllLandscapesNotified("2988507");
        assertTrue(meadow.isNotified());
        assertEquals(0, LocationLandscapeUtil.findLandscapesToNotifyAbout("2988507").length);
    }
}
