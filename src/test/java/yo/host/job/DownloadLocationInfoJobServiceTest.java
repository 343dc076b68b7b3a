package yo.host.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.os.PersistableBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import app.core.model.data.server.RequestDefaults;
import stub.StubServer;
import yo.host.TestHost;
import yo.lib.mp.model.location.Location2;

@RunWith(RobolectricTestRunner.class)
public class DownloadLocationInfoJobServiceTest {
    private StubServer server;
    private String locationServer;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        locationServer = RequestDefaults.locationServerUrl;
        RequestDefaults.locationServerUrl = server.baseUrl() + "/location";
    }

    @After
    public void stop() {
        RequestDefaults.locationServerUrl = locationServer;
        server.stop();
    }

    private static ShadowJobService run(JobParameters parameters) throws InterruptedException {
        DownloadLocationInfoJobService service = Robolectric.setupService(DownloadLocationInfoJobService.class);
        assertTrue(service.onStartJob(parameters));
        ShadowJobService shadow = shadowOf(service);
        TestHost.waitFor(shadow::getIsJobFinished);
        return shadow;
    }

    @Test
    public void aHomeWithoutInfoGetsItFromTheServerAndAServerErrorAsksForAReschedule() throws Exception {
        TestHost.start("\"homeId\": \"2950159\"");
        JobInfo job = TestHost.pendingJob(JobController.LOCATION_INFO_JOB_ID);
        assertFalse(run(TestHost.parameters(job)).getIsRescheduleNeeded());
        assertEquals("Berlin", Location2.get("2950159").getName());
        assertTrue(server.locationRequests().get(0).endsWith("info?id=2950159"));

        PersistableBundle unknown = new PersistableBundle(job.getExtras());
        unknown.putString("resolvedId", "999");
        assertTrue(run(TestHost.parameters(job.getId(), unknown)).getIsRescheduleNeeded());
        assertNull(Location2.get("999"));
    }
}
