package yo.host.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.os.PersistableBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import yo.host.TestHost;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.Location2;

@RunWith(RobolectricTestRunner.class)
public class DownloadLocationInfoJobServiceTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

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
        assertTrue(servers.server.locationRequests().get(0).endsWith("info?id=2950159"));

        PersistableBundle unknown = new PersistableBundle(job.getExtras());
        unknown.putString("resolvedId", "999");
        assertTrue(run(TestHost.parameters(job.getId(), unknown)).getIsRescheduleNeeded());
        assertNull(Location2.get("999"));
    }
}
