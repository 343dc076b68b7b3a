/*
 * Exercises the location properties screen the way the location organizer opens it. The tests
 * cover renaming, season override, landscape choice, weather provider and station choice,
 * geo-location permission handling and layout. Each test restarts the app over OPTIONS, opens the
 * activity with a location id or "#home" plus the home and can-delete flags, then idles the main
 * looper so posted work runs. Changes reach the caller as boolean extras on the result intent that
 * back() returns. Saved state is checked through the LocationManager, through Location2, or after
 * calling the application's onCreate again. The debug and developer flags are static, so tearDown
 * resets them.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.ScreenTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.landscape.builtin.NativeLandscapeId;
import app.core.model.data.server.RequestDefaults;
import landscape.url.LandscapeUrls;
import rs.lib.mp.Features;
import yo.app.R;
import yo.host.Host;
import yo.host.PermissionHelper;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.weather.ListItem;
import yo.host.ui.weather.ProviderLocationItem;
import yo.host.ui.weather.TitledItem;
import yo.host.ui.weather.WeatherListAdapter;
import yo.lib.android.view.YoSwitch;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationPropertiesActivityTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    /**
     * Set by open and read by every helper that looks up views or the result, so a test must call
     * open before using them.
     */
    private LocationPropertiesActivity activity;

    @Before
    public void setUp() throws Exception {
        startApp(OPTIONS);
    }

    @After
    public void tearDown() {
        // These Features flags are static and outlive a test, so they are cleared here whether or
        // not the test set them.
        Features.isDebug = false;
        Features.developerMode = false;
    }

    /** The screen as the location organizer opens it. */
    private void open(String locationId, boolean isHome) {
        // canDelete is always the inverse of isHome, so the home is opened without the delete
        // option.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "yo.host.ui.location.properties.LocationPropertiesActivity")
                .putExtra("extra_location_id", locationId).putExtra("extra_is_home", isHome).putExtra("canDelete", !isHome);
        activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        // Idling runs the work the activity posted during setup, so text and lists read right
        // after open are current.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static LocationManager manager() {
        return Host.geti().getModel().getLocationManager();
    }

    private static AlertDialog dialog() {
        // Dialogs appear through posted work, so the looper is idled first. getLatestAlertDialog
        // gives null when none has been shown, and askForGeoLocation relies on that.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent back() {
        // Asserts that a back press finishes the screen with RESULT_OK, then hands over the result
        // intent so the caller can check its extras.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private RecyclerView weatherList() {
        return activity.findViewById(R.id.list);
    }

    private WeatherListAdapter weatherItems() {
        return (WeatherListAdapter) weatherList().getAdapter();
    }

    private View weatherRow(int position) {
        idle();
        // The idle lets the RecyclerView bind its rows. findViewHolderForAdapterPosition gives
        // null for a row that is not laid out, and the call here would then throw.
        return weatherList().findViewHolderForAdapterPosition(position).itemView;
    }

    private LinearLayout forecastRows() {
        return activity.findViewById(R.id.forecast_list);
    }

    /** The lists and every temperature have come from the weather server. */
    private boolean weatherShown() {
        WeatherListAdapter items = weatherItems();
        for (int i = 0; i < items.getItemCount(); i++) {
            ListItem item = items.getItem(i);
            // Type 0 rows are titled sections that need a summary, and type 1 rows are provider or
            // station rows that need a temperature. A NaN temperature counts as not yet received.
            if (item.getType() == 0 && ((TitledItem) item).getSummary() == null) return false;
            if (item.getType() == 1 && Float.isNaN(((ProviderLocationItem) item).getTemperature())) return false;
        }
        // A forecast row whose progress view is still visible counts as pending.
        for (int i = 0; i < forecastRows().getChildCount(); i++) {
            if (forecastRows().getChildAt(i).findViewById(R.id.progress).getVisibility() == View.VISIBLE) return false;
        }
        // Requiring more than two items and at least one forecast row stops a list that holds only
        // a loading or error row from counting as shown.
        return items.getItemCount() > 2 && forecastRows().getChildCount() > 0;
    }

    private List<String> weatherTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < weatherItems().getItemCount(); i++) {
            ListItem item = weatherItems().getItem(i);
            View row = weatherRow(i);
            // A type 5 row's item view is itself the TextView, while other rows keep their text in
            // a title child.
            titles.add(item.getType() == 5 ? ((TextView) row).getText().toString() : ((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void renamingAndAnotherSeasonAreSavedAndSurviveARestart() throws Exception {
        Features.isDebug = true; // the season override is a debug tool
        open("524901", false);
        assertEquals("Moscow", activity.getTitle().toString());
        assertEquals("Default", text(R.id.landscape_name));
        assertEquals("Summer", text(R.id.season_name));

        // Renaming goes through the options menu, whose dialog starts filled with the current
        // name.
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        AlertDialog rename = dialog();
        EditText name = rename.findViewById(R.id.location_name);
        assertEquals("Moscow", name.getText().toString());
        name.setText("Moskva");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Moskva", activity.getTitle().toString());

        activity.findViewById(R.id.override_season).performClick();
        // The positive button of the first dialog leads to a second dialog that lists seasons, and
        // item 3 is then shown as Winter.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(dialog()).clickOnItem(3);
        assertEquals("Winter", text(R.id.season_name));

        // The two other flags are read with true as the default, so a false result means the
        // extras are present and set to false. Only the rename flag is true.
        Intent result = back();
        assertEquals("524901", result.getStringExtra("extra_location_id"));
        assertTrue(result.getBooleanExtra("extra_location_renamed", false));
        assertFalse(result.getBooleanExtra("extra_landscape_changed", true));
        assertFalse(result.getBooleanExtra("exta_location_changed", true));

        Features.isDebug = false; // a new process, whose landscape collection starts empty
        // Running onCreate again reloads from storage, so the new name and the lower-case season
        // id must have been saved.
        RuntimeEnvironment.getApplication().onCreate();
        LocationInfo info = Location2.get("524901");
        assertEquals("Moskva", info.getName());
        assertEquals("winter", info.getSeasonId());
    }

    @Test
    public void aLocationWhoseInfoIsMissingOpensUntitledAndGoesBack() throws Exception {
        // OPTIONS holds no info for this id, so the title falls back to "?" and back still returns
        // the id.
        open("2950159", false);
        assertEquals("?", activity.getTitle().toString());
        assertEquals("2950159", back().getStringExtra("extra_location_id"));
    }

    @Test
    public void aLandscapeChosenInTheOrganizerIsBoundToTheLocation() throws Exception {
        open("2643743", false);
        activity.findViewById(R.id.landscape_label).performClick();
        ShadowActivity.IntentForResult organizer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("yo.host.ui.landscape.LandscapeOrganizerActivity", organizer.intent.getComponent().getClassName());
        assertEquals("2643743", organizer.intent.getStringExtra("locationId"));
        assertTrue(organizer.intent.getBooleanExtra("extra_landscape_selection_mode", false));
        // The organizer is built from the exact intent the properties screen started. The test
        // checks its list does not offer Station and then picks the first item.
        LandscapeOrganizerActivity organizerActivity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, organizer.intent).setup().get();
        ListView landscapes = (ListView) ((android.view.ViewGroup) organizerActivity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < landscapes.getCount(); i++) assertNotEquals("Station", landscapes.getItemAtPosition(i));
        assertEquals("Village", landscapes.getItemAtPosition(0));
        landscapes.performItemClick(null, 0, 0);
        Intent village = shadowOf(organizerActivity).getResultIntent();
        assertEquals(NativeLandscapeId.VILLAGE, village.getStringExtra("selectedLandscapeId"));
        // Hands the organizer's result to the properties screen as the system would. The landscape
        // name updates later, hence waitFor.
        shadowOf(activity).receiveResult(organizer.intent, Activity.RESULT_OK, village);
        waitFor(() -> "Village".equals(text(R.id.landscape_name)));

        activity.findViewById(R.id.landscape_label).performClick();
        organizer = shadowOf(activity).getNextStartedActivityForResult();
        String meadow = LandscapeUrls.getLandscapeUrl("meadow");
        // The second choice arrives as a landscape URL instead of a native id, and the resolver
        // must then map London's id to that URL.
        shadowOf(activity).receiveResult(organizer.intent, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", meadow));
        waitFor(() -> "Meadow".equals(text(R.id.landscape_name)));
        assertEquals(meadow, Host.geti().getLandscapeResolver().resolveLocationId("2643743"));
        assertTrue(back().getBooleanExtra("extra_landscape_changed", false));
    }

    @Test
    public void theProvidersAndStationsShowWithTheirTemperaturesAndTheChoiceIsSaved() throws Exception {
        open("2643743", false);
        waitFor(this::weatherShown);
        assertEquals(Arrays.asList("Current weather", "Foreca", "Yr.no", "Aeris", "Weather stations",
                "London Heathrow Airport", "London City Airport"), weatherTitles());
        // Position 1 is the first provider and is checked by default. The summary at position 2
        // and the temperature at position 6 must be whole degrees, optionally negative.
        assertTrue(((RadioButton) weatherRow(1).findViewById(R.id.radio_button)).isChecked());
        assertTrue(((TextView) weatherRow(2).findViewById(R.id.summary)).getText().toString().matches("-?\\d+°"));
        assertTrue(((TextView) weatherRow(6).findViewById(R.id.temperature)).getText().toString().matches("-?\\d+°"));
        // Each station's own weather: the stand-in gives the second one 0.6° more.
        float heathrow = ((ProviderLocationItem) weatherItems().getItem(5)).getTemperature();
        assertEquals(0.6f, ((ProviderLocationItem) weatherItems().getItem(6)).getTemperature() - heathrow, 0.05f);
        assertEquals(2, forecastRows().getChildCount());
        assertTrue(((TextView) forecastRows().getChildAt(1).findViewById(R.id.temperature)).getText().toString().matches("-?\\d+°"));

        // Tapping the second provider row selects it for current weather, and the radio in the
        // second forecast row selects the same provider for forecasts. Both choices are then read
        // back from the provider settings and from a new forecast request.
        weatherRow(2).performClick();
        ((RadioButton) forecastRows().getChildAt(1).findViewById(R.id.radio_button)).performClick();
        assertFalse(((RadioButton) weatherRow(1).findViewById(R.id.radio_button)).isChecked());
        assertEquals("yrno", manager().getProviderSettings().getProviderId("current"));
        assertEquals("yrno", manager().getProviderSettings().getProviderId("forecast"));
        assertEquals("yrno", manager().createWeatherRequest("2643743", "forecast").getProviderId());
        assertTrue(back().getBooleanExtra("extra_provider_changed", false));
    }

    @Test
    public void aTappedStationIsKeptForTheLocationsCurrentWeather() throws Exception {
        open("524901", false);
        waitFor(this::weatherShown);
        // For Moscow the first station row sits at position 5, after the stations header.
        assertEquals("Sheremetyevo Airport", weatherTitles().get(5));
        weatherRow(5).performClick();
        assertTrue(back().getBooleanExtra("extra_provider_changed", false));

        RuntimeEnvironment.getApplication().onCreate(); // a new process reads the saved info
        // The tapped station is saved for current weather only, so after the reload the current
        // request carries its station id and the forecast request carries none.
        assertEquals("UUEE", manager().createWeatherRequest("524901", "current").getStationId());
        assertNull(manager().createWeatherRequest("524901", "forecast").getStationId());
    }

    @Test
    public void whenTheListsFailTheErrorRowRetriesWithTheLoadingRow() throws Exception {
        // The static address is set before open so the first load already fails.
        RequestDefaults.ApiEndpoints.weatherServer = "http://127.0.0.1:1/weather";
        open("2643743", false);
        // On failure the adapter holds a single type 4 error row with a message and a retry
        // button.
        waitFor(() -> weatherItems().getItemCount() == 1 && weatherItems().getItem(0).getType() == 4);
        assertEquals("Error", ((TextView) weatherRow(0).findViewById(R.id.message)).getText().toString());

        RequestDefaults.ApiEndpoints.weatherServer = servers.server.baseUrl() + "/weather";
        weatherRow(0).findViewById(R.id.button).performClick();
        // Right after the retry click, before the looper idles, the list is a single type 2
        // loading row.
        assertEquals(1, weatherItems().getItemCount());
        assertEquals(2, weatherItems().getItem(0).getType());
        waitFor(this::weatherShown);
        assertEquals("Foreca", weatherTitles().get(1));
    }

    /** Opens the home, taps "Use current location" and returns what the screen asked the system. */
    private ShadowActivity.PermissionsRequest askForGeoLocation() {
        // Both location permissions start denied, so tapping the switch has to request them
        // instead of turning geo-location on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE, Manifest.permission.ACCESS_COARSE_LOCATION);
        open("#home", true);
        activity.findViewById(R.id.use_current).performClick();
        // No dialog may come before the permission request on a first ask.
        assertNull(dialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocationPropertiesFragment.PERMISSION_RC_LOCATION, request.requestCode);
        assertArrayEquals(PermissionHelper.getLocationPermissions(), request.requestedPermissions);
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        return request;
    }

    @Test
    public void geoLocationForTheHomeAsksForThePermissionAndTurnsOn() throws Exception {
        ShadowActivity.PermissionsRequest request = askForGeoLocation();
        assertFalse(manager().isGeoLocationEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A result code of 0 is PERMISSION_GRANTED for both entries. The shadow app grants them
        // first so that later checks agree with the callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        idle();
        assertTrue(manager().isGeoLocationEnabled());
        assertTrue(((YoSwitch) activity.findViewById(R.id.use_current)).isChecked());
        // With geo-location on, the home screen has no weather section fragment.
        assertNull(activity.getFragment().getChildFragmentManager().findFragmentById(R.id.weather_section));
        assertTrue(back().getBooleanExtra("exta_location_changed", false));
    }

    /** Asks as a new user, then the user refuses; the system gives its rationale afterwards unless blocked. Returns the switch, off. */
    private YoSwitch refuseGeoLocation(boolean rationale) {
        ShadowActivity.PermissionsRequest request = askForGeoLocation();
        // The rationale flag decides the next tap: true lets the screen ask again, while false
        // makes it show the restricted message.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, rationale);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        YoSwitch useCurrent = activity.findViewById(R.id.use_current);
        assertFalse(useCurrent.isChecked());
        assertFalse(manager().isGeoLocationEnabled());
        return useCurrent;
    }

    @Test
    public void aRefusalLeavesTheSwitchOffAndTheNextTapAsksAgain() throws Exception {
        YoSwitch useCurrent = refuseGeoLocation(true);
        ShadowActivity.PermissionsRequest refused = shadowOf(activity).getLastRequestedPermission();
        useCurrent.performClick();
        assertNull(dialog());
        // A different request object shows a second permission request was made after the refusal.
        assertNotSame(refused, shadowOf(activity).getLastRequestedPermission());
        assertFalse(manager().isGeoLocationEnabled());
    }

    @Test
    public void withThePermissionRefusedTheRestrictedMessageShows() throws Exception {
        YoSwitch useCurrent = refuseGeoLocation(false);
        useCurrent.performClick();
        AlertDialog restricted = dialog();
        // With no rationale the screen shows this dialog instead of asking, and its positive
        // button opens the app's page in system settings.
        assertTrue(shadowOf(restricted).getMessage().toString().startsWith("Location access restricted"));
        assertFalse(useCurrent.isChecked());
        assertFalse(manager().isGeoLocationEnabled());
        restricted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theScreenOpensLaidOutWithReadableText() throws Exception {
        Features.developerMode = true; // shows the advanced section and the location id
        open("#home", true);
        waitFor(this::weatherShown);
        assertEquals("Home", activity.getTitle().toString());
        assertEquals("My London", text(R.id.name_home));
        assertEquals("Use current location", text(R.id.use_current));
        assertEquals("Landscape", text(R.id.landscape_title));
        // Developer mode shows the location id with a gn: prefix.
        assertEquals("gn:2643743", text(R.id.locationId));
        // Each listed view must be shown and have nonzero width and height, so layout has run
        // before the picture is saved.
        for (int id : new int[]{R.id.change_button, R.id.weatherCaption, R.id.weather_section, R.id.landscape_name, R.id.advancedCaption}) {
            View view = activity.findViewById(id);
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
        savePng(activity, "location_properties");
    }
}
