package yo.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.location.Location;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.LocationManager;

/** Starts the app as Android does and plays the system's part for its jobs. */
public final class TestHost {
    /** London, known, is the home. */
    public static final String LONDON = "\"homeId\": \"2643743\", \"infos\": {\"2643743\": {\"server\": {\"id\": \"2643743\", "
            + "\"name\": \"London\", \"path\": \"2635167/6269131/2643743\", \"utcOffset\": 0}}}";

    /**
     * Only static helpers; no instances.
     */
    private TestHost() {
    }

    /** Geo location on, last found in London, where the device came 3 hours ago. */
    public static String geoAtLondon() {
        // Times are relative to now: the device arrived 10,800,000 ms (3 h) ago and was last
        // located 60,000 ms (1 min) ago.
        long now = System.currentTimeMillis();
        return "\"geoLocationEnabled\": true, \"geo\": {\"lat\": 51.50853, \"lon\": -0.12574, \"locationId\": \"2643743\", "
                + "\"firstTimestamp\": " + (now - 3 * 3600000L) + ", \"lastTimestamp\": " + (now - 60000L) + "}, " + LONDON;
    }

    /** The device's location provider reports a fix. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is 20 m accurate and stamped with the current wall-clock and elapsed-realtime
        // times.
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(location);
        // Idling lets fix listeners on the main looper run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the location manager's options to the device and starts the app. */
    public static LocationManager start(String locationManagerJson) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the start, so the app can use location from its
        // first run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The given fields are wrapped as the "locationManager" object of the options.
        StageTesting.restart("{\"locationManager\": {" + locationManagerJson + "}}");
        return Host.geti().getModel().getLocationManager();
    }

    public static JobScheduler scheduler() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    public static JobInfo pendingJob(int id) {
        return scheduler().getPendingJob(id);
    }

    /** What the system hands the job's service when it runs the job. */
    public static JobParameters parameters(int jobId, PersistableBundle extras) {
        // Only the job id and extras are set; every other argument is null, 0 or false.
        return new JobParameters(null, null, jobId, extras, null, null, 0, false, false, false, null, null, null);
    }

    public static JobParameters parameters(JobInfo job) {
        return parameters(job.getId(), job.getExtras());
    }

    /** Runs the job as the system does and waits until the service finishes it. */
    public static ShadowJobService runJob(Class<? extends JobService> serviceClass, JobParameters parameters) throws InterruptedException {
        JobService service = Robolectric.setupService(serviceClass);
        // onStartJob must return true, meaning the work goes on after it returns; the call then
        // waits until the service reports the job finished.
        assertTrue(service.onStartJob(parameters));
        ShadowJobService shadow = shadowOf(service);
        waitFor(shadow::getIsJobFinished);
        return shadow;
    }

    /** Runs the main looper until done, for up to 5 s of downloads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give up to 5 s of real time. Sleeping lets background downloads
        // progress, and idling runs their main-thread callbacks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
