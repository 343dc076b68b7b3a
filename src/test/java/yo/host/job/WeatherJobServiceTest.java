/*
 * Checks the weather job through the job-service harness. The current-weather job loads the home's
 * current weather with one request that carries the job_s marker, and a second run finds the
 * record fresh and sends nothing. A forecast load already in flight makes the job skip its own
 * download. A failing server makes the job ask for a reschedule, and a job with empty extras
 * schedules both the current and forecast jobs again.
 */
package yo.host.job;

import static org.junit.Assert.*;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import app.core.model.data.server.RequestDefaults;
import weather.model.WeatherHost;
import weather.model.WeatherLoadTask;
import yo.host.TestHost;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobServiceTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Before
    public void start() throws Exception {
        WeatherHost.getInstance().onSettingsChange();
    }

    private static ShadowJobService run(JobParameters parameters) throws InterruptedException {
        return TestHost.runJob(WeatherJobService.class, parameters);
    }

    @Test
    public void theScheduledJobLoadsTheHomeWeatherAndAFreshRecordSkipsTheDownload() throws Exception {
        LocationManager manager = TestHost.start(TestHost.LONDON);
        JobParameters job = TestHost.parameters(TestHost.pendingJob(JobController.CURRENT_WEATHER_JOB_ID));
        assertFalse(run(job).getIsRescheduleNeeded());
        assertEquals(1, servers.server.weatherRequests().size());
        assertTrue(servers.server.weatherRequests().get(0).contains("request=current&location=2643743"));
        // Besides the location, the single request must also contain the job_s marker.
        assertTrue(servers.server.weatherRequests().get(0).contains("job_s"));
        assertTrue(WeatherHost.getInstance().findRecord(manager.createWeatherRequest("#home", "current"), false).isUpdated());

        // The same parameters are run again right away: the record is still fresh, so the request
        // count must stay at one.
        assertFalse(run(job).getIsRescheduleNeeded());
        assertEquals(1, servers.server.weatherRequests().size());
    }

    @Test
    public void aLoadAlreadyRunningSkipsTheDownload() throws Exception {
        LocationManager manager = TestHost.start(TestHost.LONDON);
        // The socket has a backlog of 1 and never accepts or answers, so the started forecast load
        // hangs on it and is still running when the job starts.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RequestDefaults.ApiEndpoints.weatherServer = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/weather";
            WeatherLoadTask running = new WeatherLoadTask(manager.createWeatherRequest("#home", "forecast"));
            running.start();
            assertFalse(run(TestHost.parameters(TestHost.pendingJob(JobController.FORECAST_JOB_ID))).getIsRescheduleNeeded());
            // The hanging load must be neither finished nor replaced by the job; it is cancelled
            // here, and try-with-resources then closes the socket.
            assertFalse(running.isFinished());
            running.cancel();
        }
    }

    @Test
    public void aFailedLoadAsksForARescheduleAndEmptyExtrasRescheduleAllJobs() throws Exception {
        TestHost.start(TestHost.LONDON);
        // A weather server address under a path that does not resolve makes the load fail.
        RequestDefaults.ApiEndpoints.weatherServer = servers.server.baseUrl() + "/nothing";
        assertTrue(run(TestHost.parameters(TestHost.pendingJob(JobController.CURRENT_WEATHER_JOB_ID))).getIsRescheduleNeeded());

        // Cancelling every job first shows that the two pending jobs checked next were scheduled
        // by this run, which has id 7 and empty extras.
        TestHost.scheduler().cancelAll();
        assertFalse(run(TestHost.parameters(7, new PersistableBundle())).getIsRescheduleNeeded());
        assertNotNull(TestHost.pendingJob(JobController.CURRENT_WEATHER_JOB_ID));
        assertNotNull(TestHost.pendingJob(JobController.FORECAST_JOB_ID));
    }
}
