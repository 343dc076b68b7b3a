/*
 * Checks how the host's landscape resolver maps location ids to landscape ids. It covers the fixed
 * home, a geo location turned off and on, a forced home landscape, and "#global". It also covers
 * the random landscape store, whose candidates depend on paid status, whose pick survives a
 * restart, and which picks again once its rotation interval has passed. The @After method resets
 * static flags that would otherwise carry into other tests.
 */
package yo.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppConfig;
import app.core.landscape.builtin.NativeLandscapeId;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.host.store.StoreLauncher;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class LandscapeResolverTest {
    // Home London (landscape L1), geo location Paris (L2), Berlin "#global", Tokyo "#random".
    private static final String OPTIONS = "{\"locationManager\": {\"homeId\": \"2643743\", \"geo\": {\"locationId\": \"2988507\"}, \"infos\": {"
            + info("2643743", "2635167/6269131/2643743", "L1") + ","
            + info("2988507", "3017382/3012874/2988507", "L2") + ","
            + info("2950159", "2921044/2950157/2950159", "#global") + ","
            + info("1850147", "1861060/1850144/1850147", "#random") + "}}}";

    /**
     * Builds one "infos" entry: the server block with id and path, and the landscape id for that
     * location.
     */
    private static String info(String id, String path, String landscape) {
        return "\"" + id + "\": {\"server\": {\"id\": \"" + id + "\", \"path\": \"" + path + "\"}, \"landscape\": \"" + landscape + "\"}";
    }

    @After
    public void clearFlag() {
        // Both flags are static, so a test that sets them would change the results of later tests.
        AppConfig.forceHomeLandscape = false;
        StoreLauncher.setPaidForTest(false);
    }

    @Test
    public void resolvesHomeAndGlobalWithGeoLocationOffAndOnAndAForcedHomeLandscape() throws Exception {
        LocationManager manager = HostStartTest.restart(OPTIONS);
        LandscapeResolver resolver = Host.geti().getLandscapeResolver();
        // "404" has no info, so its result serves as the default landscape the other checks
        // compare against.
        String fallback = resolver.resolveLocationId("404");
        assertEquals("L1", resolver.resolveLocationId("#home"));
        // With geo location off, Berlin's "#global" is expected to resolve to the default rather
        // than to the home's L1.
        assertEquals(fallback, resolver.resolveLocationId("2950159"));

        manager.setGeoLocationEnabled(true);
        // With geo location on, "#home" follows the geo location, Paris (L2), while "#global"
        // gives the fixed home's L1.
        assertEquals("L2", resolver.resolveLocationId("#home"));
        assertEquals("L1", resolver.resolveLocationId("2950159"));
        assertEquals("L2", resolver.resolveLocationId("2988507"));

        AppConfig.forceHomeLandscape = true;
        // The forced flag makes "#home" give the fixed home's L1 even with geo location on.
        assertEquals("L1", resolver.resolveLocationId("#home"));
        assertEquals("L2", resolver.resolveLocationId("2988507"));

        // no fixed home: the geo location is the home
        manager.setFixedHomeId(null);
        // With no fixed home left, the forced flag has nothing to point at and "#home" gives
        // Paris's L2.
        assertEquals("L2", resolver.resolveLocationId("#home"));
    }

    @Test
    public void theRandomLandscapeIsOneTheUserMayShowKeptAcrossARestartAndRotatesWhenDue() throws Exception {
        HostStartTest.restart(OPTIONS);
        List<String> candidates = Host.geti().getLandscapeResolver().getRandomStore().getCandidates();
        assertTrue(candidates.contains(NativeLandscapeId.VILLAGE));
        assertFalse(candidates.contains(NativeLandscapeId.STATION));
        // Paid status is expected to add STATION to the candidates.
        StoreLauncher.setPaidForTest(true);
        assertTrue(Host.geti().getLandscapeResolver().getRandomStore().getCandidates().contains(NativeLandscapeId.STATION));
        StoreLauncher.setPaidForTest(false);
        String picked = Host.geti().getLandscapeResolver().resolveLocationLandscape("1850147");
        assertTrue(candidates.contains(picked));
        // Lets pending main-looper work run before the restart, which then expects the same pick
        // back.
        shadowOf(Looper.getMainLooper()).idle();

        HostStartTest.restart(null);
        LandscapeResolver resolver = Host.geti().getLandscapeResolver();
        assertEquals(picked, resolver.resolveLocationLandscape("1850147"));

        // An hour later the next update picks another candidate and says so.
        JSONObject random = Options.getRead().getJson().getJSONObject("locationManager").getJSONObject("random");
        // Moving the stored timestamp back by one rotation interval makes the pick due;
        // readRandomOptions loads the changed JSON into the store.
        random.put("timestamp", random.getLong("timestamp") - RandomLandscapeStore.ROTATION_INTERVAL_MS);
        resolver.readRandomOptions();
        RandomLandscapeStore store = resolver.getRandomStore();
        final int[] changes = {0};
        store.onChange.add((EventListener<Event>) e -> changes[0]++);
        // The first update is expected to pick a different candidate and fire onChange once; the
        // second finds nothing due and fires nothing.
        store.update();
        assertEquals(1, changes[0]);
        String next = resolver.resolveRandomLandscape("#random");
        assertNotEquals(picked, next);
        assertTrue(candidates.contains(next));
        store.update();
        assertEquals(1, changes[0]);
    }
}
