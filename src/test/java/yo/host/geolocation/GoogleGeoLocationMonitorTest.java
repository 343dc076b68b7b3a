/*
 * Drives the geo location monitor with the app started in London, geo location on, and an activity
 * open. A position in Paris is expected to move the home there with one request to the location
 * server, and a nearby one to send no further request. Request tasks hear each result in turn. A
 * download that fails with no network is expected to resume when a connectivity broadcast reports
 * the network back, unless the monitor was disposed. The logging flag is static and is reset after
 * each test.
 */
package yo.host.geolocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.Log;
import app.core.model.data.server.RequestDefaults;
import yo.host.TestHost;
import yo.host.job.JobController;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleGeoLocationMonitorTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @After
    public void stop() {
        GoogleGeoLocationMonitor.logEnabled = false;
    }

    /** App start with the geo location in London, and a screen of the app open. */
    private static LocationManager startInForeground() throws Exception {
        LocationManager manager = TestHost.start(TestHost.geoAtLondon());
        // An open activity keeps the app in the foreground, where the download runs at once and no
        // background job is scheduled.
        Robolectric.buildActivity(Activity.class).setup();
        return manager;
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Sets the active network, then broadcasts CONNECTIVITY_ACTION so that receivers in the
        // app learn of the change.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aFixFarFromTheStoredPointMovesTheHomeAndANearOneDownloadsNothing() throws Exception {
        LocationManager manager = startInForeground();
        int[] changes = {0};
        manager.onChange.add(e -> changes[0]++);
        TestHost.fix(48.85341, 2.3488);
        TestHost.waitFor(() -> "2988507".equals(manager.resolveId("#home")));
        assertEquals(1, changes[0]);
        // London, the home that was replaced, is expected to be the only recent.
        assertEquals(Collections.singletonList("2643743"), manager.getRecents());
        assertEquals(1, servers.server.locationRequests().size());
        // The download ran directly, so the background downloader's job is not pending.
        assertNull(TestHost.pendingJob(BackgroundLocationInfoDownloader.JOB_ID));
        String options = StageTesting.savedOptions();
        assertTrue(options.contains("\"locationId\":\"2988507\""));

        // About 0.005 degrees of latitude north, roughly 500 m, of the last position; the request
        // count is expected to stay at 1.
        TestHost.fix(48.858, 2.3488);
        assertEquals(1, servers.server.locationRequests().size());
        LocationInfo[] known = {null};
        ((GoogleGeoLocationMonitor) manager.getGeoLocationMonitor()).addLocationRequestTask((info, error) -> known[0] = info);
        assertEquals("Paris", known[0].getName());
    }

    /** A request task that notes each result (the info's name or the error's id) and leaves the monitor on the one named. */
    private static GeoLocationRequestTask task(GoogleGeoLocationMonitor monitor, List<String> results, String leaveOn) {
        // A one-slot array lets the lambda refer to its own task when it removes itself.
        GeoLocationRequestTask[] task = {null};
        task[0] = (info, error) -> {
            String result = error != null ? error.getId() : info.getName();
            results.add(result);
            if (result.equals(leaveOn)) monitor.removeLocationRequestTask(task[0]);
        };
        return task[0];
    }

    @Test
    public void aTaskThatLeavesOnItsResultLetsTheNextTaskHearItToo() throws Exception {
        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) startInForeground().getGeoLocationMonitor();
        List<String> results = new ArrayList<>();
        monitor.addLocationRequestTask(task(monitor, results, "Paris"));
        monitor.addLocationRequestTask(task(monitor, results, "locationOff"));
        TestHost.fix(48.85341, 2.3488);
        // Each task first hears London on being added, then both hear Paris. The first task
        // removes itself on Paris, yet the second still hears it, giving four results.
        TestHost.waitFor(() -> results.size() == 4);
        assertEquals(Arrays.asList("London", "London", "Paris", "Paris"), results);

        // A null leaveOn never equals a result, so this task stays registered; it hears Paris at
        // once on being added.
        monitor.addLocationRequestTask(task(monitor, results, null));
        monitor.stop();
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setProviderEnabled(provider, false);
        }
        monitor.start();
        // After restarting with both providers off, the two remaining tasks each hear a
        // "locationOff" error, and the second one leaves.
        assertEquals(Arrays.asList("London", "London", "Paris", "Paris", "Paris", "locationOff", "locationOff"), results);
    }

    /** App start in London; a fix in Paris whose download fails with no network. */
    private static LocationManager failADownloadWithNoNetwork() throws Exception {
        LocationManager manager = startInForeground();
        GoogleGeoLocationMonitor.logEnabled = true;
        int closedPort;
        // Binding port 0 gets a free port, which is closed again, so requests to it fail to
        // connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RequestDefaults.locationServerUrl = "http://localhost:" + closedPort + "/location";
        setNetwork(false);
        TestHost.fix(48.85341, 2.3488);
        // This log line is only written because logEnabled was set above.
        TestHost.waitFor(() -> Log.getLogText().contains("onLocationInfoLoadFinish(), success=false"));
        // The failed download leaves the home in London.
        assertEquals("2643743", manager.resolveId("#home"));
        return manager;
    }

    @Test
    public void withNoNetworkTheDownloadWaitsAndResumesWhenTheNetworkReturns() throws Exception {
        LocationManager manager = failADownloadWithNoNetwork();
        RequestDefaults.locationServerUrl = servers.server.baseUrl() + "/location";
        setNetwork(true);
        TestHost.waitFor(() -> "2988507".equals(manager.resolveId("#home")));
    }

    @Test
    public void aDisposedMonitorDownloadsNothingWhenTheNetworkReturns() throws Exception {
        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) failADownloadWithNoNetwork().getGeoLocationMonitor();
        // After disposal the network broadcast is expected to start no download, so the known info
        // stays London.
        monitor.dispose();
        RequestDefaults.locationServerUrl = servers.server.baseUrl() + "/location";
        setNetwork(true);
        shadowOf(Looper.getMainLooper()).idle();
        // With no download pending, a new task is told the info known now at once.
        LocationInfo[] known = {null};
        monitor.addLocationRequestTask((info, error) -> known[0] = info);
        assertEquals("London", known[0].getName());
    }
}
