/*
 * Robolectric tests of LocationInfoDownloadTask against the test servers that the
 * StageTesting.Servers rule provides. Each download runs a task to completion through
 * LandscapeManifestLoadTaskTest.run. The test then checks the info the task produced, the entry
 * registered in Location2 and the saved options.
 */
package yo.lib.mp.model.location;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTaskTest;

@RunWith(RobolectricTestRunner.class)
public class LocationInfoDownloadTaskTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    private static LocationInfoDownloadTask download(LocationInfoRequest request) throws InterruptedException {
        // Reuses the runner from another test class, so location tasks are started and awaited the
        // same way as manifest loads.
        return LandscapeManifestLoadTaskTest.run(new LocationInfoDownloadTask(request));
    }

    @Test
    public void downloadsInfoByIdAndByLatitudeLongitudeIntoTheCollection() throws Exception {
        LocationInfoDownloadTask byId = download(new LocationInfoRequest("gn:2643743"));
        assertTrue(byId.isSuccess());
        assertSame(byId.getInfo(), Location2.get("2643743"));
        assertEquals("London", byId.getInfo().getName());
        assertEquals("gb", byId.getInfo().countryCode());
        // the country is in the tier list
        assertEquals(1, byId.getInfo().getTier());

        // This request has a null id and a latitude and longitude. The point 48.9, 2.4 is expected
        // to resolve to id 2988507 with a UTC offset of 1 hour.
        LocationInfoRequest point = new LocationInfoRequest(null);
        point.setLatLon(48.9f, 2.4f);
        LocationInfoDownloadTask byPoint = download(point);
        assertEquals("2988507", byPoint.getInfo().getId());
        assertEquals(1f, Location2.get("2988507").utcOffset(), 0f);

        // Both downloaded ids must appear quoted in the saved options, which shows that each
        // download was persisted.
        String options = StageTesting.savedOptions();
        assertTrue(options.contains("\"2643743\"") && options.contains("\"2988507\""));
    }

    @Test
    public void aDistrictBringsItsCityAndAnUnknownIdEndsInAnError() throws Exception {
        // Downloading a district id also registers its city under the city's own id. The
        // district's formatted name puts the city first.
        LocationInfoDownloadTask district = download(new LocationInfoRequest("5125771"));
        assertTrue(district.isSuccess());
        assertEquals("New York City", Location2.get("5128581").getName());
        assertEquals("New York City, Manhattan", district.getInfo().getFormattedName());

        // An unknown id fails with an HTTP 404 detail. It leaves neither an info on the task nor
        // an entry in Location2.
        LocationInfoDownloadTask unknown = download(new LocationInfoRequest("999"));
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getError().getDetails().startsWith("HTTP 404"));
        assertNull(unknown.getInfo());
        assertNull(Location2.get("999"));
    }
}
