/*
 * Exercises the location picker screen on a started test app whose home and recent locations
 * appear as list rows. The helpers read the suggestion list only after idling the main looper,
 * because rows bind asynchronously, and they read the picked id from the result of the finishing
 * activity. The tests cover picking the home and searching for a server location, which then
 * becomes recent and is saved. They also cover voice input, back navigation, the clear button, the
 * row menu actions, and changing the home to a found location or to the current location.
 */
package yo.host.ui.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.ScreenTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationPickerActivityTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    private LocationPickerActivity activity;

    @Before
    public void setUp() throws Exception {
        startApp(OPTIONS);
        activity = Robolectric.buildActivity(LocationPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class)).setup().get();
        // Idling after setup lets the list bind its first rows before any test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationManager manager() {
        return Host.geti().getModel().getLocationManager();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.suggestion_list);
    }

    private View row(int position) {
        // Each lookup idles first. A position that is not yet bound yields a null holder, and
        // reading itemView from it throws.
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles are read in adapter order through row, so each read also idles the looper.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private String resultLocationId() {
        // Only meaningful after a pick: it fails unless the activity is finishing with RESULT_OK.
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getStringExtra("locationId");
    }

    @Test
    public void theListShowsTheHomeAndTheRecentsAndPickingTheHomeGivesHome() throws Exception {
        // The home row comes first, titled My London and showing the home icon, followed by the
        // single recent.
        assertEquals(Arrays.asList("My London", "Moscow"), titles());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.home_icon).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.home_icon).getVisibility());
        assertTrue(row(1).getWidth() > 0);
        savePng(activity, "location_picker");

        row(0).performClick();
        // Picking the home row returns the #home alias, not a concrete id.
        assertEquals("#home", resultLocationId());
    }

    @Test
    public void aSearchedLocationIsLoadedPickedAndRecordedAsRecent() throws Exception {
        ((EditText) activity.findViewById(R.id.editor)).setText("par");
        // Three characters start a server search. The wait needs the single result and also needs
        // both the list and its section to be visible, since these change separately.
        waitFor(() -> list().getAdapter().getItemCount() == 1 && list().getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.suggestions_section).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Paris, Ile-de-France, France"), titles());
        // The found location must not be recent before it is picked.
        assertFalse(manager().isRecent("2988507"));

        row(0).performClick();
        // The activity finishes only after the picked location has loaded, so the test waits for
        // it.
        waitFor(activity::isFinishing);
        assertEquals("2988507", resultLocationId());
        assertTrue(manager().isRecent("2988507"));
        // The saved options must list the new id first among the recents.
        assertTrue(StageTesting.savedOptions().contains("\"recents\":[\"2988507\""));
    }

    @Test
    public void theVoiceButtonSearchesForWhatTheRecognizerHeard() throws Exception {
        activity.findViewById(R.id.voice_button).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // The recognizer's result is fed back as if the speech activity had returned; the heard
        // text must become the query and start a search.
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("tokyo"))));
        assertEquals("tokyo", ((EditText) activity.findViewById(R.id.editor)).getText().toString());
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Tokyo, Japan"), titles());
    }

    @Test
    public void backLeavesASearchForTheListAndWithNothingPickedCancels() throws Exception {
        EditText editor = activity.findViewById(R.id.editor);
        editor.setText("pa");
        // Two characters are below the three a search needs, so only the hint section shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint_section).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.suggestions_section).getVisibility());
        assertEquals("Enter at least 3 characters", ((TextView) activity.findViewById(R.id.hint)).getText().toString());

        // The first back press clears the query and brings back the list. The second, with nothing
        // picked, finishes with RESULT_CANCELED.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("", editor.getText().toString());
        assertEquals(Arrays.asList("My London", "Moscow"), titles());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withVoiceOffTheClearButtonBringsBackNoVoiceButton() {
        ((EditText) activity.findViewById(R.id.editor)).setText("pa");
        activity.findViewById(R.id.clear_button).performClick();
        // After the query is cleared, the voice button must stay gone.
        assertEquals(View.GONE, activity.findViewById(R.id.voice_button).getVisibility());
    }

    /** Opens the row's menu and picks the item with this id. */
    private void pickMenuItem(int position, int itemId) {
        // The row's menu is a popup whose content is a ListView of menu items. The wanted item is
        // found by its id rather than by its position.
        row(position).findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItemImpl) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry in the popup has the requested id.
        fail("menu item not shown");
    }

    @Test
    public void theMenuActionsReachTheOrganizer() throws Exception {
        pickMenuItem(1, R.id.properties);
        // Properties must open the properties screen for the recent at row 1, id 524901, and allow
        // deleting it.
        Intent properties = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("yo.host.ui.location.properties.LocationPropertiesActivity", properties.getComponent().getClassName());
        assertEquals("524901", properties.getStringExtra("extra_location_id"));
        assertTrue(properties.getBooleanExtra("canDelete", false));
        Location2.get("524901").setName("Moskva");
        Location2.get("524901").apply();
        // The location is renamed and applied before RESULT_OK comes back, and the list must then
        // show the new title.
        shadowOf(activity).receiveResult(properties, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("My London", "Moskva"), titles());

        // Making the recent the home moves it to the first row, and the old home becomes the
        // recent below it.
        pickMenuItem(1, R.id.make_home);
        assertEquals("524901", manager().getFixedHomeId());
        assertEquals(Arrays.asList("Moskva", "My London"), titles());

        // Deleting the old home, now at row 1, must also remove it from the recents.
        pickMenuItem(1, R.id.delete);
        assertEquals(Arrays.asList("Moskva"), titles());
        assertFalse(manager().isRecent("2643743"));

        pickMenuItem(0, R.id.change);
        LocationSearchView searchView = activity.findViewById(R.id.search_view_root);
        // Change switches the search view to state 4, with a Home hint and the extra button shown.
        assertEquals(4, searchView.getState());
        assertEquals("Home", ((EditText) activity.findViewById(R.id.editor)).getHint().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void changingTheHomeTakesAFoundLocationOrTheCurrentLocation() throws Exception {
        pickMenuItem(0, R.id.change);
        ((EditText) activity.findViewById(R.id.editor)).setText("tok");
        waitFor(() -> list().getAdapter().getItemCount() == 1
                && activity.findViewById(R.id.suggestions_section).getVisibility() == View.VISIBLE);
        // Picking a found location while changing the home sets it as the fixed home without
        // finishing the activity. The new home is listed first and both earlier entries stay below
        // it.
        row(0).performClick();
        waitFor(() -> "1850147".equals(manager().getFixedHomeId()));
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Tokyo", "My London", "Moscow"), titles());

        pickMenuItem(0, R.id.change);
        // The extra button shown while changing the home turns on geo-location; the titles must
        // stay the same.
        activity.findViewById(R.id.button).performClick();
        assertTrue(manager().isGeoLocationEnabled());
        assertEquals(Arrays.asList("Tokyo", "My London", "Moscow"), titles());
    }
}
