/*
 * Drives the location search screen under Robolectric with native graphics: it sends a query in an
 * ACTION_SEARCH intent and reads the results from the screen's list view. The search server
 * address travels in the "extraServerUrl" extra. It points at the Servers rule's server, or at an
 * address where nothing answers when a failure is wanted. Results arrive on other threads, so
 * tests poll with waitFor. Picking a result finishes the activity with the location id and name,
 * and first loads the place's info when the app does not know it yet. Error and retry views cover
 * both a failed search and a failed place load.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.ScreenTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.model.data.server.RequestDefaults;
import stub.StubServer;
import yo.app.R;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.Location2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationSearchActivityTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Before
    public void setUp() throws Exception {
        startApp(OPTIONS);
    }

    /**
     * Builds the activity and runs it through its full start-up. A null server address leaves the
     * extra out, which the last test uses to check that nothing is searched.
     */
    private static LocationSearchActivity open(String query, String searchServerUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra("query", query);
        if (searchServerUrl != null) intent.putExtra("extraServerUrl", searchServerUrl);
        return Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.search_list);
    }

    @Test
    public void aQueryOfThreeOrMoreCharactersListsTheServersMatchesAndAShorterOneShowsTheHint() throws Exception {
        // Four characters meet the three-character minimum named by the hint below, so the
        // server's two matches fill the list.
        LocationSearchActivity activity = open("lond", servers.server.baseUrl() + "/location");
        waitFor(() -> list(activity).getCount() == 2);
        assertEquals("London, England, United Kingdom", String.valueOf(list(activity).getItemAtPosition(0)));
        assertEquals("London Heathrow Airport, England, United Kingdom", String.valueOf(list(activity).getItemAtPosition(1)));

        SearchView searchView = activity.findViewById(R.id.search_view);
        // Submitting text under three characters shows the hint and empties the list, and the test
        // checks this at once with no waitFor.
        searchView.setQuery("to", true);
        TextView hint = activity.findViewById(R.id.search_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Enter at least 3 characters", hint.getText().toString());
        assertEquals(0, list(activity).getCount());

        searchView.setQuery("tok", true);
        assertEquals(View.GONE, hint.getVisibility());
        waitFor(() -> list(activity).getCount() == 1);
        assertEquals("Tokyo, Japan", String.valueOf(list(activity).getItemAtPosition(0)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_content).getVisibility());
        // A first child with nonzero width shows the list was laid out and not just filled before
        // the picture is saved.
        assertTrue(list(activity).getChildAt(0).getWidth() > 0);
        savePng(activity, "location_search");
    }

    @Test
    public void pickingAnUnknownResultLoadsItsInfoAndFinishesWithIt() throws Exception {
        LocationSearchActivity activity = open("paris", servers.server.baseUrl() + "/location");
        waitFor(() -> list(activity).getCount() == 1);
        // Paris is unknown before the pick, so choosing it has to fetch its info before the
        // activity can finish.
        assertNull(Location2.get("2988507"));

        list(activity).performItemClick(null, 0, 0);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("2988507", result.getStringExtra("extraLocationId"));
        assertEquals("Paris", result.getStringExtra("extraName"));
        assertEquals("Paris", Location2.get("2988507").getName());
    }

    @Test
    public void aFailedPlaceLoadShowsRetryWhichLoadsItAgain() throws Exception {
        LocationSearchActivity activity = open("riyadh", servers.server.baseUrl() + "/location");
        waitFor(() -> list(activity).getCount() == 1);
        // The list is already filled, so only the place-info load uses this address where nothing
        // answers, and only that load fails.
        RequestDefaults.locationServerUrl = "http://127.0.0.1:1/location";
        list(activity).performItemClick(null, 0, 0);
        View retry = activity.findViewById(R.id.retryButton);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());

        // Restoring the server address before the retry lets the same pick go through and finish
        // with its id.
        RequestDefaults.locationServerUrl = servers.server.baseUrl() + "/location";
        retry.performClick();
        waitFor(activity::isFinishing);
        assertEquals("108410", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));
    }

    @Test
    public void aPickedSuggestionOfAKnownLocationFinishesAtOnce() {
        // A suggestion picked from the search view arrives as ACTION_VIEW with "recent:<id>" data.
        // Moscow is already known from OPTIONS, so the activity is finishing as soon as setup
        // returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("recent:524901"))
                .putExtra("extraServerUrl", servers.server.baseUrl() + "/location");
        LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("524901", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));
        assertEquals("Moscow", shadowOf(activity).getResultIntent().getStringExtra("extraName"));
    }

    @Test
    public void aServerErrorShowsTheErrorViewAndRetryRepeatsTheSearch() throws Exception {
        // Starting and then stopping a server gives a port where nothing listens, so the first
        // search fails. The port is kept so a new server can take it later.
        StubServer down = StubServer.start();
        String url = down.baseUrl();
        int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        down.stop();
        LocationSearchActivity activity = open("berlin", url + "/location");
        View retry = activity.findViewById(R.id.retryButton);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        assertEquals(0, list(activity).getCount());

        // A new server on the remembered port serves the stubs/data folder, so the URL the
        // activity holds answers again. The finally block stops it even if an assertion fails.
        StubServer up = new StubServer(new File("stubs/data"), port);
        try {
            retry.performClick();
            waitFor(() -> list(activity).getCount() == 1);
            assertEquals("Berlin, Land Berlin, Germany", String.valueOf(list(activity).getItemAtPosition(0)));
            assertEquals(View.GONE, retry.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.errorView).getVisibility());
        } finally {
            up.stop();
        }
    }

    @Test
    public void withoutAServerAddressNothingIsSearched() throws Exception {
        LocationSearchActivity activity = open("lond", null);
        // A single idle pass is used because no request is expected. The checks then confirm there
        // is no progress, no result and no query hint.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, list(activity).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.search_progress_container).getVisibility());
        assertNull(((SearchView) activity.findViewById(R.id.search_view)).getQueryHint());
    }
}
