/*
 * Robolectric tests of the landscape info collection and its database table. Each test first
 * reopens the options database, re-runs the application's onCreate and drains the main looper, so
 * startup work has settled. One test sets every persisted field of a local landscape info and
 * waits until the row shows the write. It then drops the in-memory entry, restarts, and checks
 * that a new object read back carries the same values. The other test listens to the collection's
 * change signal and checks that several edits made before the looper runs reach listeners as one
 * delta event.
 */
package yo.lib.model.landscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.landscape.builtin.NativeLandscapeId;
import app.database.LandscapeRecord;
import options.database.OptionsDatabaseHolder;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.host.TestHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;

@RunWith(RobolectricTestRunner.class)
public class LandscapeRepositoryTest {
    private Application app;

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A thin wrapper over TestHost.waitFor. The tests below use it to wait for database writes
        // that land after apply().
        TestHost.waitFor(condition);
    }

    /** The app starts again, as a new process does, over the database now on the device. */
    private void restart() {
        // Order matters here: the database is reopened first, so that onCreate runs over the rows
        // already on the device.
        OptionsDatabaseHolder.reopen();
        app.onCreate();
    }

    /**
     * Scans every row of the landscape table and returns the one whose id matches, or null when
     * none does. It re-reads the whole table on each call, so the polling lambdas below see fresh
     * rows every time.
     */
    private static LandscapeRecord record(String id) {
        for (LandscapeRecord r : OptionsDatabaseHolder.instance.getOptions().getLandscapeQueries().selectAll().executeAsList()) {
            if (r.getId().equals(id)) return r;
        }
        return null;
    }

    private LandscapeInfo putLocalInfo(String name) {
        // The id comes from buildLocalLandscapeId over a file path inside the app's files
        // directory.
        LandscapeInfo info = new LandscapeInfo(LandscapeInfo.buildLocalLandscapeId(new File(app.getFilesDir(), name)));
        LandscapeInfoCollection.put(info);
        // Idling the main looper runs whatever the put posted, so the caller gets a settled
        // collection.
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    @Before
    public void startOverThisTestsDatabase() {
        // Robolectric gives every test a new Application, so the reference is fetched again before
        // each test.
        app = RuntimeEnvironment.getApplication();
        restart();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChangedInfoIsWrittenToTheTableAndReadBackAfterARestart() throws Exception {
        LandscapeInfo info = putLocalInfo("meadow");
        String id = info.getId();
        // Each field that the round trip checks gets a value here. The distinct numbers 1000,
        // 2000, 3000 and 4 make a swapped column show up as a wrong value.
        info.setNew(true);
        info.like();
        info.setRedownloadPending(true);
        info.setTimestamp(1000);
        info.setTrialTimestamp(2000);
        info.setFilesExpirationGmt(3000);
        info.setTrialDaysCounter(4);
        info.setNotified(false);
        LandscapeInfo.OrientationInfo portrait = new LandscapeInfo.OrientationInfo();
        portrait.transform = new LandscapeTransform();
        portrait.transform.scale = 1.5f;
        portrait.transform.pan.setX(10);
        // Only portrait gets a transform. After the restart, the landscape orientation is expected
        // to come back with a null transform.
        info.setOrientationInfo(Configuration.ORIENTATION_PORTRAIT, portrait);
        info.setServerLandscapeInfo(new ServerLandscapeInfo("meadow"));
        info.apply();
        // The write lands asynchronously. The test therefore polls until the row exists and
        // carries the trial counter of 4 set above.
        waitFor(() -> record(id) != null && record(id).getTrialDaysCounter() == 4);
        // The server info is stored in the row as a JSON string.
        assertEquals("{\"landscapeId\":\"meadow\"}", record(id).getServerLandscapeInfo());

        // With the in-memory entry gone, the get after the restart must return a different object,
        // as assertNotSame checks below.
        LandscapeInfoCollection.remove(id);
        restart();
        LandscapeInfo back = LandscapeInfoCollection.get(id);
        assertNotSame(info, back);
        assertTrue(back.isNew());
        assertTrue(back.isLiked());
        assertTrue(back.isRedownloadPending());
        assertFalse(back.isNotified());
        assertEquals(1000, back.getTimestamp());
        assertEquals(2000, back.getTrialTimestamp());
        assertEquals(3000, back.getFilesExpirationGmt());
        assertEquals(4, back.getTrialDaysCounter());
        assertEquals(portrait.toJsonString(), back.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT).toJsonString());
        assertNull(back.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE).transform);
        assertEquals("meadow", back.getServerLandscapeInfo().getLandscapeId());
        // The built-in landscapes are in the collection too, the seasonal village among them.
        assertTrue(LandscapeInfoCollection.get(NativeLandscapeId.VILLAGE).isNative());
        assertTrue(LandscapeInfoCollection.get(NativeLandscapeId.VILLAGE2).isNative());
    }

    @Test
    public void theCollectionDispatchesOneMergedDeltaPerChangeBatch() throws Exception {
        // The info is put, and the looper idled, before the listener is added. As a result, the
        // put's own change is not among the captured events.
        LandscapeInfo local = putLocalInfo("lake");
        List<Event> events = new ArrayList<>();
        EventListener<Event> listener = events::add;
        LandscapeInfoCollection.INSTANCE.getOnChange().add(listener);
        try {
            // Three edits on two infos are made before the looper runs. Because the test expects
            // exactly one event, these edits are batched until the idle.
            LandscapeInfoCollection.get(NativeLandscapeId.VILLAGE).disLike();
            local.setTimestamp(5);
            local.setTrialDaysCounter(2);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, events.size());
            LandscapeInfoCollectionDelta delta = (LandscapeInfoCollectionDelta) ((DeltaEvent) events.get(0)).delta;
            // The delta is keyed by info id. The local info's two edits merge into a single entry
            // whose all flag is set.
            assertEquals(new HashSet<>(List.of(NativeLandscapeId.VILLAGE, local.getId())), delta.getMap().keySet());
            assertEquals(1, delta.getMap().get(local.getId()).size());
            assertTrue(delta.getMap().get(local.getId()).get(0).all);
        } finally {
            // Removed in finally so that a failed assertion does not leave the listener on the
            // shared INSTANCE for later tests.
            LandscapeInfoCollection.INSTANCE.getOnChange().remove(listener);
        }
    }
}
