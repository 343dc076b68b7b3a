/*
 * Checks the background geolocation job. A location fix, made while the home follows geo-location,
 * must leave a pending job that carries the fix's coordinates without querying the location server
 * yet. Running that job through the job-service harness moves the home to the resolved id, keeps
 * the previous home as the only recent, and loads current and forecast weather for the new home. A
 * second run, with the location server pointed at a path that does not resolve, must ask the
 * scheduler to reschedule.
 */
package yo.host.job;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobParameters;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import app.core.model.data.server.RequestDefaults;
import weather.model.WeatherHost;
import yo.host.TestHost;
import yo.host.geolocation.BackgroundLocationInfoDownloader;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadGeoLocationInfoJobServiceTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Before
    public void start() throws Exception {
        WeatherHost.getInstance().onSettingsChange();
    }

    private static ShadowJobService run(JobParameters parameters) throws InterruptedException {
        return TestHost.runJob(DownloadGeoLocationInfoJobService.class, parameters);
    }

    @Test
    public void aFixInTheBackgroundRunsTheGeoJobWhichMovesTheHomeAndLoadsItsWeather() throws Exception {
        LocationManager manager = TestHost.start(TestHost.geoAtLondon());
        // The fix is given as latitude then longitude; the job's extras must carry the longitude
        // back unchanged, to within 1e-9.
        TestHost.fix(55.75222, 37.61556);
        JobInfo job = TestHost.pendingJob(BackgroundLocationInfoDownloader.JOB_ID);
        assertEquals(37.61556, job.getExtras().getDouble("longitude"), 1e-9);
        // The location request list is still empty at this point: the fix only schedules work, and
        // the lookup happens when the job runs.
        assertTrue(servers.server.locationRequests().isEmpty());

        assertFalse(run(TestHost.parameters(job)).getIsRescheduleNeeded());
        assertEquals("524901", manager.resolveId("#home"));
        // The previous home id is expected to be kept as the one recent entry after the move.
        assertEquals(Collections.singletonList("2643743"), manager.getRecents());
        assertTrue(servers.server.weatherRequests().stream().anyMatch(r -> r.contains("request=current&location=524901")));
        assertTrue(servers.server.weatherRequests().stream().anyMatch(r -> r.contains("request=forecast&location=524901")));
        assertTrue(WeatherHost.getInstance().findRecord(manager.createWeatherRequest("#home", "forecast"), false).isUpdated());

        // The same job is reused, so only the failing server address differs from the first run,
        // and the failed lookup must turn into a reschedule request.
        RequestDefaults.locationServerUrl = servers.server.baseUrl() + "/nothing";
        assertTrue(run(TestHost.parameters(job)).getIsRescheduleNeeded());
    }
}
