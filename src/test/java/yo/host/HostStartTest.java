package yo.host;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    static final String OPTIONS = "{\"locationManager\": {\"homeId\": \"2643743\", \"recents\": [\"524901\"], \"infos\": {"
            + "\"2643743\": {\"server\": {\"id\": \"2643743\", \"name\": \"London\", \"path\": \"2635167/6269131/2643743\", \"utcOffset\": 0}, \"name\": \"My London\"},"
            + "\"524901\": {\"server\": {\"id\": \"524901\", \"name\": \"Moscow\", \"path\": \"2017370/524894/524901\", \"utcOffset\": 3}}}}}";

    /** Starts the app again, as Android does, over the options file now on the device. */
    static LocationManager restart(String options) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "options.json");
        if (options != null) Files.write(file.toPath(), options.getBytes(StandardCharsets.UTF_8));
        app.onCreate();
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
        manager.invalidate();

        manager = restart(null);
        assertEquals("Moskva", manager.getHomeInfo().getName());
        assertEquals(Arrays.asList("2643743", "524901"), manager.getRecents());
        assertEquals("My London", Location2.get("2643743").getName());
    }
}
