/*
 * Restarts the app over options on the device and reads the location manager it builds. One test
 * checks the home, its info, another location's UTC offset and the recents read from OPTIONS. The
 * other expects a start with no options to have no home, then changes a name, the home and the
 * recents, and expects them back after a restart.
 */
package yo.host;

import static org.junit.Assert.*;
import static yo.host.ui.location.ScreenTestSupport.OPTIONS;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    /** Starts the app again, as Android does, over the options file now on the device. */
    static LocationManager restart(String options) throws Exception {
        // With null, the options already on the device are kept and onCreate runs again to read
        // them.
        if (options != null) StageTesting.restart(options);
        else RuntimeEnvironment.getApplication().onCreate();
        return Host.geti().getModel().getLocationManager();
    }

    @Test
    public void appStartReadsTheHomeLocationAndItsInfoFromTheOptionsOnTheDevice() throws Exception {
        LocationManager manager = restart(OPTIONS);
        assertEquals("2643743", manager.resolveId("#home"));
        LocationInfo home = manager.getHomeInfo();
        assertEquals("My London", home.getName());
        assertEquals("gb", home.countryCode());
        assertEquals(3f, Location2.get("524901").utcOffset(), 0f);
        assertEquals(Collections.singletonList("524901"), manager.getRecents());
    }

    @Test
    public void aFirstStartHasNoHomeAndChangesAreKeptAcrossARestart() throws Exception {
        LocationManager manager = restart(null);
        assertNull(manager.resolveId("#home"));
        assertNull(manager.getHomeInfo());

        manager = restart(OPTIONS);
        LocationInfo moscow = Location2.get("524901");
        moscow.setName("Moskva");
        moscow.apply();
        manager.setFixedHomeId("524901");
        manager.addRecentCity("2643743");
        // Changes made before this call are expected back after the next restart, which reads the
        // stored options.
        manager.invalidate();

        manager = restart(null);
        assertEquals("Moskva", manager.getHomeInfo().getName());
        // The newly added recent city, London, is expected in front of Moscow.
        assertEquals(Arrays.asList("2643743", "524901"), manager.getRecents());
        // London's info is untouched, so it keeps the name from OPTIONS.
        assertEquals("My London", Location2.get("2643743").getName());
    }
}
