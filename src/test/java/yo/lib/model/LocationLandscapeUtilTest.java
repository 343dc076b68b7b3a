package yo.lib.model;

import static org.junit.Assert.*;
import static yo.lib.gl.stage.landscape.LandscapeManifestLoadTaskTest.run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.model.data.server.RequestDefaults;
import landscape.url.LandscapeUrls;
import stub.StubServer;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;

@RunWith(RobolectricTestRunner.class)
public class LocationLandscapeUtilTest {

    @Test
    public void listsTheLocationsLandscapesNotYetNotifiedAndMarksThemNotified() throws Exception {
        StubServer server = StubServer.start();
        String serverUrl = RequestDefaults.locationServerUrl;
        RequestDefaults.locationServerUrl = server.baseUrl() + "/location";
        try {
            assertTrue(run(new LocationInfoDownloadTask(new LocationInfoRequest("2988507"))).isSuccess());
        } finally {
            RequestDefaults.locationServerUrl = serverUrl;
            server.stop();
        }
        LandscapeInfo meadow = new LandscapeInfo(LandscapeUrls.getLandscapeUrl("meadow"));
        meadow.setNotified(false);
        LandscapeInfoCollection.put(meadow);
        LandscapeInfoCollection.put(new LandscapeInfo(LandscapeUrls.getLandscapeUrl("harbour")));

        assertArrayEquals(new String[]{"meadow"}, LocationLandscapeUtil.findLandscapesToNotifyAbout("2988507"));
        LocationLandscapeUtil.markAllLandscapesNotified("2988507");
        assertTrue(meadow.isNotified());
        assertEquals(0, LocationLandscapeUtil.findLandscapesToNotifyAbout("2988507").length);
    }
}
