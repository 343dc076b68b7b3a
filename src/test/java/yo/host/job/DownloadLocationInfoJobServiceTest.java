/*
 * Checks the location-info job. A home known only by id must get its info from the server when the
 * pending job runs, with the request naming that id. An id the server cannot resolve must make the
 * job ask for a reschedule and leave no location stored.
 */
package yo.host.job;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.os.PersistableBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        return TestHost.runJob(DownloadLocationInfoJobService.class, parameters);
    }

    @Test
    public void aHomeWithoutInfoGetsItFromTheServerAndAServerErrorAsksForAReschedule() throws Exception {
        // The start options name a home id with no stored info, and the test expects this to leave
        // the location-info job pending.
        TestHost.start("\"homeId\": \"2950159\"");
        JobInfo job = TestHost.pendingJob(JobController.LOCATION_INFO_JOB_ID);
        assertFalse(run(TestHost.parameters(job)).getIsRescheduleNeeded());
        assertEquals("Berlin", Location2.get("2950159").getName());
        assertTrue(servers.server.locationRequests().get(0).endsWith("info?id=2950159"));

        // The extras are copied and only resolvedId is replaced, so every other extra stays as the
        // scheduler gave it and the id is the only difference between the two runs.
        PersistableBundle unknown = new PersistableBundle(job.getExtras());
        unknown.putString("resolvedId", "999");
        assertTrue(run(TestHost.parameters(job.getId(), unknown)).getIsRescheduleNeeded());
        assertNull(Location2.get("999"));
    }
}
