/*
 * Queries the app's location suggestion content provider the way a search view does and checks the
 * rows it returns. Before each test the app is restarted over OPTIONS, where Moscow is the one
 * recent, and the Servers rule supplies the server that answers searches. A long enough typed text
 * yields the server's matches and shorter text yields none. Empty text yields the recents, whose
 * intent data has the form "recent:<id>". A stopped server yields one row whose intent data is
 * "error", and a television configuration gets a null cursor.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.*;
import static yo.host.ui.location.ScreenTestSupport.*;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
public class GlobalLocationSuggestionProviderTest {
    private static final Uri URI = Uri.parse("content://yo.app.locationsuggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY);
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Before
    public void setUp() throws Exception {
        startApp(OPTIONS);
    }

    /** As the search view's suggestions ask: the searchable's selection with the typed text. */
    private static Cursor suggest(String text) {
        // The selection is the single placeholder " ?" with the typed text as its only argument,
        // while projection and sort order are left null.
        return RuntimeEnvironment.getApplication().getContentResolver().query(URI, null, " ?", new String[]{text}, null);
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    @Test
    public void answersTheSuggestionQueryWithTheServersMatchesAndTheRecentsForNoText() {
        Cursor cursor = suggest("tokyo");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Tokyo, Japan", column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertTrue(column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA).contains("\"geoname_id\":\"1850147\""));

        // Two characters yield no row, even though "tokyo" had a match.
        assertEquals(0, suggest("to").getCount());

        Cursor recents = suggest("");
        recents.moveToFirst();
        assertEquals("Moscow", column(recents, SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertEquals("recent:524901", column(recents, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
    }

    @Test
    public void aFailedSearchGivesOneErrorRow() {
        servers.server.stop();
        Cursor cursor = suggest("tokyo");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("error", column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
    }

    @Test
    @Config(qualifiers = "television")
    public void aTvGetsNoSuggestions() {
        assertNull(suggest("tokyo"));
    }
}
