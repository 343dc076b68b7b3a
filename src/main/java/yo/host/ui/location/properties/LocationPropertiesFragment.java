/*
 * Edits the settings of one location named by the host intent: the home choice, use of the current
 * geolocation, the landscape, the season override, the display name and an embedded weather
 * section. doCreateView reads the intent extras and resolves the id through the location manager,
 * then calls updateScreen, which rebuilds every section from getLocationInfo. Most user actions
 * change manager or location-info state, set a change flag and call updateScreen again. Search and
 * landscape picks return through startActivityForResult codes that handleActivityResult routes,
 * and permission answers come back through the PermissionUiController. On back, done stores the
 * season choice, applies and invalidates the manager and finishes with an intent carrying the
 * change flags.
 */
package yo.host.ui.location.properties;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.model.data.server.RequestDefaults;
import core.app.ui.BaseFragment;
import core.permission.PermissionResultCallback;
import core.permission.PermissionUiController;

import rs.lib.mp.Features;
import rs.lib.mp.astro.SunMoonStateComputer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.time.TimeUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.PermissionHelper;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.weather.WeatherFragment;
import yo.lib.android.view.YoSwitch;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.location.season.SeasonRegistry;
import app.core.Log;
import app.core.AppHost;
import base.app.platform.device.PermissionChecker;
import app.core.platform.device.MemoryMonitor;

public class LocationPropertiesFragment extends BaseFragment {
	/**
	 * Request codes for startActivityForResult; handleActivityResult dispatches on these two
	 * values and ignores any other code.
	 */
	public static final int RC_LOCATION_SEARCH = 3;
	public static final int RC_LANDSCAPE_ORGANIZER = 2;
	private ViewGroup myRootView;
	/**
	 * Id exactly as received in the intent; replaced by a search result, by turning geolocation
	 * off, and sent back in the result intent.
	 */
	private String myLocationId;
	private boolean myIsHome;

	/**
	 * getLocationInfo may overwrite this with the resolution of "#home" while geolocation is in
	 * use, so its value can change on any call to that method.
	 */
	private String myResolvedId; // Home id is translated to home location id.
	/**
	 * Set once a landscape pick arrives; reported to the caller as extra_landscape_changed.
	 */
	private boolean myLandscapeChanged;
	private TextView myLandscapeNameTextView;
	/**
	 * Read from the "canDelete" intent extra in doCreateView, which defaults to false.
	 */
	private boolean myCanDelete = true;
	private Bundle mySavedInstanceState;
	private SwitchCompat mySeasonOverrideSwitch;
	private String[] mySeasonOverrideLabels;
	/**
	 * Season shown and chosen in the override dialog; updateScreen seeds it from the stored id or
	 * SeasonRegistry.defaultId, and done stores it only while the override switch is on.
	 */
	private String myOverrideSeasonId;

	private AlertDialog myRenameDialog;
	/**
	 * Set by every home or location change; done reports it only when combined with myIsHome.
	 */
	private boolean myLocationChanged;
	/**
	 * Non-null while a remote landscape manifest is loading, which also stops
	 * formatLandscapeSummary from starting a second load.
	 */
	private LoadTask myManifestLoadTask;
	private boolean myIsAnimating = false;
	private LocationManager myLocationManager;
	private GeoLocationInfo myGeoLocationInfo;
	private String myGeoLocationId;
	private SunMoonStateComputer mySunMoonStateComputer;
	private TextView myLandscapeTextView;
	/**
	 * Guard that makes onUseCurrentToggled ignore switch changes the code makes itself, so a
	 * programmatic revert does not start the geolocation flow again.
	 */
	private boolean myIsUpdating;

	/**
	 * It is used to know whether we opened settings from this activity. In this case we will press button for user
	 */
	private boolean myOpenedSettings;

	/**
	 * While true, updateScreen defers the weather rebuild to onResume through
	 * myUpdateWeatherProperties.
	 */
	private boolean myIsPaused = false;
	private YoSwitch myYoSwitch;

	private PermissionUiController myPermissionUiController;

	public static final int PERMISSION_RC_LOCATION = 2; // request code to ask location permission

	/**
	 * Becomes true on the first rename that changes the name and is never reset, so later renames
	 * cannot clear it.
	 */
	private boolean myLocationRenamed;
	private static final String ID_LANDSCAPE = "landscape";
	/**
	 * Pending weather rebuild requested while paused; consumed by applyPendingWeatherUpdate.
	 */
	private boolean myUpdateWeatherProperties;

	public LocationPropertiesFragment() {
		setLogTag("LocationPropertiesFragment");
	}

	@Override
	public boolean doBackPressed() {
		// Back always commits the edits through done and reports the event as handled.
		this.done();
		return true;
	}

	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myRootView = (ViewGroup)inflater.inflate(R.layout.location_properties_layout, container, false);
		myLocationManager = Host.geti().getModel().getLocationManager();
		// The advanced section appears only in developer mode.
		myRootView.findViewById(R.id.advanced_section).setVisibility(Features.developerMode? View.VISIBLE : View.GONE);
		Intent intent = getIntent();
		myLocationId = intent.getStringExtra("extra_location_id");
		// The manager maps the incoming id, for example a home alias, to a concrete location id
		// used for lookups.
		myResolvedId = myLocationManager.resolveId(myLocationId);
		myIsHome = intent.getBooleanExtra("extra_is_home", false);

		// Builds the weather section before updateScreen runs when no saved state is held in
		// mySavedInstanceState.
		if (mySavedInstanceState == null) {
			this.updateWeatherFragment();
		}
		myRootView.findViewById(R.id.home_properties).setVisibility(myIsHome? View.VISIBLE : View.GONE);
		if (myIsHome) {
			setupHomeSection();
		}

		// A location that cannot be resolved throws in debug builds; in other builds it is logged
		// and the screen is still built with null info.
		if (getLocationInfo() == null) {
			String message = "myResolvedInfo is null, myResolvedId=" + myResolvedId + ", myLocationId=" + myLocationId + ", myIsGeoLocation=" + isGeoLocation();
			if (Features.isDebug) {
				throw new RuntimeException(message);
			} else {
				Log.error("LocationPropertiesActivity.onCreate(), myResolvedInfo is null", message);
			}
		}
		myCanDelete = intent.getBooleanExtra("canDelete", false);
		this.updateScreen();
		// Restores the settings flag so checkLocationSettingsReturn still works if the activity
		// was recreated while the user was in system settings.
		if (savedInstanceState != null) {
			myOpenedSettings = savedInstanceState.getBoolean("opened_permissions_settings", false);
		}
		return myRootView;
	}

	public String getResolvedId() {
		return myResolvedId;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setOptionsMenuEnabled(true);
		// The controller lives from onCreate to doDestroy; onRequestPermissionsResult forwards to
		// it, so it must exist before any permission request.
		myPermissionUiController = new PermissionUiController(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.location_properties_menu, menu);

		MenuItem renameMenuItem = menu.findItem(R.id.action_rename);
		renameMenuItem.setTitle(Localizer.get("Rename"));
		// Rename needs a resolved location, and Make Home is hidden when this location already is
		// home.
		renameMenuItem.setVisible(getLocationInfo() != null);

		MenuItem makeHomeMenuItem = menu.findItem(R.id.action_make_home);
		makeHomeMenuItem.setTitle(Localizer.get("Set as Home"));
		makeHomeMenuItem.setVisible( !myIsHome);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow behaves exactly like back, so it also commits through done.
		if (item.getItemId() == android.R.id.home) {
			doBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.action_rename) {
			this.onRename();
		}

		if (item.getItemId() == R.id.action_make_home) {
			this.onMakeHome();
		}

		// Rename and Make Home run their action and then still fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void doDestroy() {
		// Disposes the permission controller and cancels any manifest load still in flight, since
		// its finish listener writes to this fragment's views.
		myPermissionUiController.dispose();
		myPermissionUiController = null;

		if (myManifestLoadTask != null) {
			myManifestLoadTask.cancel();
		}
	}

	@Override
	public void onPause() {
		myIsPaused = true;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		myPermissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		myIsPaused = false;
		// Both runnables are posted so they run after onResume returns, in posting order: first
		// the deferred weather rebuild, then the return-from-settings check.
		AppHost.getInstance().getMainHandler().post(new ApplyPendingWeatherUpdate());
		AppHost.getInstance().getMainHandler().post(new Runnable() {
			public void run() {
				checkLocationSettingsReturn();
			}
		});
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the settings flag is saved; everything else is rebuilt from the intent and the
		// location model.
		outState.putBoolean("opened_permissions_settings", myOpenedSettings);
	}

	protected void openSeasonChoiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// indexOf returns -1 for an id not in the registry, and AlertDialog then shows no item
		// checked.
		int currentIndex = SeasonRegistry.ids.indexOf(myOverrideSeasonId);
		builder.setTitle(Localizer.get("Override current season"));
		// Picking an item applies it at once and dismisses; cancelling instead turns the override
		// switch back off.
		builder.setSingleChoiceItems(mySeasonOverrideLabels, currentIndex,  new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				onSeasonChosen(dialog, which);
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
            public void onCancel(DialogInterface dialog) {
				onSeasonChoiceCancelled(dialog);
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * Created lazily on first request and reused for the life of the fragment.
	 */
	public SunMoonStateComputer requestSunMoonStateComputer() {
		if (mySunMoonStateComputer == null) {
			mySunMoonStateComputer = new SunMoonStateComputer();
		}
		return mySunMoonStateComputer;
	}

	/**
	 * Turning the switch off disables the season rows at once. Turning it on first asks for
	 * confirmation: OK enables the rows and opens the season list, while Cancel or back cancels
	 * the dialog, which unchecks the switch, and that re-enters onCheckedChanged on the off
	 * branch.
	 */
	private CompoundButton.OnCheckedChangeListener onOverrideSeasonToggle = new CompoundButton.OnCheckedChangeListener() {
		
		private void confirmSeasonOverride(DialogInterface dialog, int which) {
			setOverrideSeasonEnabled(true);
			openSeasonChoiceDialog();
		}


		private void cancelSeasonOverride(DialogInterface dialog) {
			mySeasonOverrideSwitch.setChecked(false);
		}

		@SuppressLint("NewApi")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Reads the switch itself instead of isChecked; both hold the same state inside this
			// callback.
			if (!mySeasonOverrideSwitch.isChecked()) {
				setOverrideSeasonEnabled(false);
				return;
			}
			String title = Localizer.get("Warning").toUpperCase();
			String cityName = getLocationInfo().getCityName();
			// A geolocated home is named "Current Location" in the question rather than by city.
			String locationLabel = isGeoLocation() ? Localizer.get("Current Location")  : cityName;
			String message = Localizer.format("Do you really want to override the season for {0}?", locationLabel);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message );
	        builder.setTitle(title);
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmSeasonOverride(dialog, which);
				}
			});
	        builder.setNegativeButton(Localizer.get("Cancel"), new DialogInterface.OnClickListener() {
          	  public void onClick(DialogInterface dialog, int which) {
          		  // cancel, unlike dismiss, fires the OnCancelListener below, so Cancel and back
          		  // share the unchecking path.
          		  dialog.cancel();
      			}
	          });
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelSeasonOverride(dialog);	
				}
			});
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
	};

	/**
	 * The positive button's handler is replaced after the dialog is shown, because the listener
	 * given to setButton dismisses the dialog automatically; this way an empty name can keep it
	 * open.
	 */
	private void onRenameDialogShown(AlertDialog dialog, EditText editText, LocationInfo cityInfo, DialogInterface d) {
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				applyRename(editText, cityInfo, dialog, v);
				
			}
		});
		InputMethodManager imm = (InputMethodManager) positiveButton.getContext()
		        .getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the keyboard on the name field as soon as the dialog appears.
		imm.showSoftInput(editText, 0);
	}

	/**
	 * Trims the entered text; empty or blank input returns without dismissing. For example, "
	 * Paris " becomes "Paris"; if the old name was already "Paris" the renamed flag is left alone,
	 * but the name is still set and applied and the screen refreshed.
	 */
	private void applyRename(EditText editText, LocationInfo cityInfo, AlertDialog dialog, View v) {
		String name = editText.getText().toString();
		if (!TextUtils.isEmpty(name)) {
			name = name.trim();
		}
		if (name.isEmpty()) {
			return;
		}
		if (!(cityInfo.getName().equals(name))) {
			myLocationRenamed = true;
		} 
		cityInfo.setName(name);
		cityInfo.apply();
		updateScreen();
		dialog.dismiss();
	}

	/**
	 * Enables or disables both season rows together; needs the views that updateScreen assigns.
	 */
	private void setOverrideSeasonEnabled(boolean value) {
		mySeasonOverrideTextView.setEnabled(value);
		mySeasonNameTextView.setEnabled(value);
	}

	/**
	 * Drops the dialog reference once the rename dialog closes by any path.
	 */
	private void onRenameDismissed(DialogInterface dialog) {
		myRenameDialog  = null;
	}
	
	/**
	 * Posted so the keyboard is toggled after the focus change has been processed by the view.
	 */
	private void onRenameFocusChanged(final View v, final boolean hasFocus) {
		v.post(new Runnable() {
			@Override
			public void run() {
				setKeyboardVisible(hasFocus, v);
			}
		});
 	}
	
	/**
	 * Animates the view's height from its current value to 0 over 200 ms while disabled. At the
	 * end it hides the view and restores the original height, so a view 120 px high comes back at
	 * 120 px when made visible again.
	 */
	private void collapseView(final View v) {

		myIsAnimating = true;
		
	    final int initialHeight = v.getHeight();
	    v.setEnabled(false);

	    ValueAnimator va = ValueAnimator.ofInt(initialHeight, 0);
	    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator valueAnimator) {
	            int value = (Integer) valueAnimator.getAnimatedValue();
	            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
	            layoutParams.height = value;
	            v.setLayoutParams(layoutParams);
	        }
	    });
	    
	    va.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				myIsAnimating = false;
		        v.setVisibility(View.GONE);
                // Set height back to default
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = initialHeight;
                v.setLayoutParams(lp);
                v.setEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	    va.setDuration(200);
	    va.start();
	}

	/**
	 * Runs a weather rebuild deferred by updateScreen while paused, and only once per request.
	 */
	private void applyPendingWeatherUpdate() {
		if (myUpdateWeatherProperties) {
			updateWeatherFragment();
			myUpdateWeatherProperties = false;
		}
	}
	
	/**
	 * After the user returns from system settings, turns the current-location switch on by itself
	 * if permission is no longer blocked and location services are on. It needs myYoSwitch, which
	 * setupHomeSection assigns on every updateScreen.
	 */
	private void checkLocationSettingsReturn() {
		if (!myOpenedSettings) {
			return;
		}
			
		myOpenedSettings = false;
		// Nothing to do if the switch is already on or the platform is older than API 23, the
		// first level with runtime permissions.
		if (myYoSwitch.isChecked() || (Build.VERSION.SDK_INT < 23))
		{
			return;
		}
		boolean permissionBlocked = MemoryMonitor.isPermissionBlocked(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
		boolean locationEnabled = MemoryMonitor.isLocationEnabled(getActivity());
		if (!permissionBlocked && locationEnabled) {
			// Setting the switch fires onUseCurrentToggled, which runs the normal enabling flow.
			myYoSwitch.setChecked(true);
		}
	}

	private void setKeyboardVisible(boolean value, final View v) {
	    	
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (value) {
        	imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } else {
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
	}

	/**
	 * Assigned in updateScreen; setOverrideSeasonEnabled and onSeasonOverrideSelected expect them
	 * to be set.
	 */
	private TextView mySeasonOverrideTextView;
	private TextView mySeasonNameTextView;

	private void onSeasonChosen(DialogInterface dialog,
					 int which) {
		onSeasonOverrideSelected(which);
		dialog.dismiss();
	}

	private void onSeasonChoiceCancelled(DialogInterface dialog) {
		mySeasonOverrideSwitch.setChecked(false);
	}
	private void onChangeHomeClicked(View v) {
		this.onChangeHome();
	}

	/**
	 * Handles a user toggle. A blocked permission shows the settings dialog and a disabled
	 * location service opens location settings; in both cases the switch is reverted under
	 * myIsUpdating so the revert does not come back here. Otherwise geolocation is turned on or
	 * off.
	 */
	private void onUseCurrentToggled(CompoundButton button, boolean isChecked) {
		if (myIsUpdating) {
			return;
		}
		if (isChecked && (Build.VERSION.SDK_INT >= 23) && MemoryMonitor.isPermissionBlocked(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ) {
			this.showGeoLocationPermissionBlockedDialog();
			myIsUpdating = true;
			myYoSwitch.setChecked(false);
			myIsUpdating = false;
			return;
		}
		if (isChecked && !MemoryMonitor.isLocationEnabled(getActivity())) {
			myOpenedSettings = true;
			MemoryMonitor.openLocationSettings(getActivity());
			myIsUpdating = true;
			myYoSwitch.setChecked(false);
			myIsUpdating = false;
			return;
		}
		if (isChecked) {
			this.onGeoLocationEnable();
		} else {
			this.onGeoLocationDisable();
		}
    }

	/**
	 * Opens location search with an empty query; the pick arrives in onLocationSearchFinish.
	 */
	private void onChangeHome() {
		String query = "";
		search(query, RC_LOCATION_SEARCH);
	}

	/**
	 * Prefers the location id the geolocation last resolved to and makes it the fixed home; when
	 * there is none, the existing fixed home id stays. The edited ids then follow that home and
	 * geolocation is turned off.
	 */
	private void onGeoLocationDisable() {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String homeLocationId = myLocationManager.getFixedHomeId();
		if (myGeoLocationInfo.getLocationId() != null) {
			homeLocationId = myGeoLocationInfo.getLocationId();
			myLocationManager.setFixedHomeId(homeLocationId);
		}
		myLocationId = homeLocationId;
		myResolvedId = homeLocationId;
		locationManager.setGeoLocationEnabled(false);
		myLocationChanged = true;
		this.updateScreen();
	}

	/**
	 * myIsUpdating stays set through the whole flow, including the asynchronous permission
	 * request, so switch changes made along the way are ignored. With services off it opens
	 * location settings; without permission it asks and on a grant re-enters this method;
	 * otherwise it enables geolocation.
	 */
	private void onGeoLocationEnable() {
		myIsUpdating = true;
		if (!MemoryMonitor.isLocationEnabled(getActivity())) {
			YoSwitch yoSwitch = (YoSwitch) myRootView.findViewById(R.id.use_current);
			yoSwitch.setChecked(false);
			myIsUpdating = false;
			try {
				// If no settings screen exists the switch simply stays off.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			catch (ActivityNotFoundException e){
			}
			return;
		}
		if (( Build.VERSION.SDK_INT >= 23)
		&& (!PermissionChecker.isGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
		) {

			String[] permissions = PermissionHelper.getLocationPermissions();
			PermissionResultCallback callback = new PermissionResultCallback() {

				@Override
				public void onResult(int[] grantArray) {
					// An empty result array, as from an interrupted request, counts as a denial;
					// only the first permission's result is checked.
					if ((grantArray.length == 0) || (grantArray[0] != PackageManager.PERMISSION_GRANTED)) {
						YoSwitch yoSwitch = (YoSwitch) myRootView.findViewById(R.id.use_current);
						yoSwitch.setChecked(false);
					} else {
						onGeoLocationEnable();
					}
					myIsUpdating = false;
				}
			};

			myPermissionUiController.requestPermissions(LocationPropertiesFragment.PERMISSION_RC_LOCATION, permissions, callback);
			return;
		}
		// Enables geolocation and refreshes the screen, then toasts the resolved name.
		myLocationManager.setGeoLocationEnabled(true);
		myLocationChanged = true;
		// Called for its side effects: it refreshes myGeoLocationInfo and moves myResolvedId to
		// the resolved home before the screen is redrawn.
		getLocationInfo();
		this.updateScreen();
		myIsUpdating = false;
		String message = Localizer.get("Current Location") + ": " + this.getLocationName();
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any result code is accepted as long as the data carries a selected landscape id. The
	 * landscape is stored on the city-level info, and the summary is refreshed even when no city
	 * resolves.
	 */
	private void onLandscapeOrganizerFinish(int resultCode, Intent data) {
		if (data == null) {
			return;
		}
			String selectedLandscapeId = data.getStringExtra("selectedLandscapeId");
			if (selectedLandscapeId != null) {
				myLandscapeChanged = true;

                LocationInfo cityInfo = resolveCityInfo();
                if (cityInfo != null) {
                    cityInfo.setLandscapeId(selectedLandscapeId);
                    cityInfo.apply();
                }
				myLandscapeNameTextView.setText(formatLandscapeSummary());
			}

	}
	
	/**
	 * Only an OK result with data changes anything. For the home screen the pick also turns
	 * geolocation off and becomes the fixed home; otherwise only the edited location switches.
	 */
	private void onLocationSearchFinish(int resultCode, Intent intent) {
		if (intent == null) {
			return;
		}
		if (resultCode != AppCompatActivity.RESULT_OK) {
			return;
		}
		myLocationId = intent.getStringExtra("extraLocationId");
		myResolvedId = myLocationId;
		myLocationChanged = true;
		if (myIsHome) {
			LocationManager locationManager = Host.geti().getModel().getLocationManager();
			locationManager.setGeoLocationEnabled(false);
			locationManager.setFixedHomeId(myLocationId);
		}

		this.updateScreen();
	}

	/**
	 * Makes the edited location the fixed home and turns geolocation off; updateScreen then shows
	 * the home section and hides this menu item.
	 */
	private void onMakeHome() {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		locationManager.setGeoLocationEnabled(false);
		locationManager.setFixedHomeId(myLocationId);
		myLocationChanged = true;
		myIsHome = true;
        this.updateScreen();
	}
	

	/**
	 * Renames the city-level info from resolveCityInfo. The Ok button's empty listener here is
	 * only a placeholder, because onRenameDialogShown installs the real handler once the dialog is
	 * shown.
	 */
	private void onRename() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(Localizer.get("Rename"));

		// Set an EditText view to get user input 
		
		int resource =  R.layout.rename_location_dialog;
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		@SuppressLint("InflateParams")
		View dialogContentView = inflater.inflate(resource, null);
		EditText editText = (EditText) dialogContentView.findViewById(R.id.location_name);
		editText.setHint(Localizer.get("Name"));
		LocationInfo cityInfo = resolveCityInfo();
		String name = cityInfo.getName();
		editText.setText(name);
		if (!TextUtils.isEmpty(name)) {
			// Puts the cursor after the existing name.
			editText.setSelection(name.length());
		}
		alert.setView(dialogContentView);
		
		final AlertDialog dialog = alert.create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				onRenameDismissed(dialog);

				
			}
		});
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, Localizer.get("Ok"), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {

		  }
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Localizer.get("Cancel"), new DialogInterface.OnClickListener()   {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface d) {
				onRenameDialogShown(dialog, editText, cityInfo, d);
			}
		});
		dialog.show();
		myRenameDialog = dialog;
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				onRenameFocusChanged(v, hasFocus);
			}
		});
		// Requesting focus fires the focus listener above, which shows the keyboard.
		editText.requestFocus();
	}

	/**
	 * The index comes from the single-choice list, whose labels updateScreen builds in
	 * SeasonRegistry.ids order, so position i maps to ids.get(i).
	 */
	private void onSeasonOverrideSelected(int index) {
		final String currentSeason = myOverrideSeasonId = SeasonRegistry.ids.get(index);
        this.mySeasonNameTextView.setText(Localizer.get(SeasonRegistry.names.get(currentSeason)));
	}

	private void onLandscapeClicked(View v) {
		this.openLandscapeOrganizer();
	}

	private void onSeasonOverrideClicked(View v) {
		this.openSeasonChoiceDialog();
	}

	/**
	 * Stores the season override before finishing: the chosen id while the switch is on, or null
	 * to clear it. A geolocated home writes to the geolocation info, any other location to its
	 * city info. The manager is applied and invalidated before the result is delivered.
	 */
	private void done() {
		Intent resultIntent;
		resultIntent = new Intent();
		final String overrideSeasonId;
		if (mySeasonOverrideSwitch.isChecked()) {
			overrideSeasonId = myOverrideSeasonId;
		} else {
			overrideSeasonId = null;
		}
		LocationInfo cityInfo = resolveCityInfo();
		if(this.isGeoLocation()) {
			myGeoLocationInfo.setSeasonId(overrideSeasonId);
			myGeoLocationInfo.apply();
		}else if(cityInfo != null) {
			cityInfo.setSeasonId(overrideSeasonId);
			cityInfo.apply();
		}
		resultIntent.putExtra("extra_location_id", myLocationId);
		// True only when the home itself changed; changes made while editing a non-home location
		// are not reported here.
		resultIntent.putExtra("exta_location_changed", myLocationChanged && myIsHome);
		resultIntent.putExtra("extra_location_renamed", myLocationRenamed);
		resultIntent.putExtra("extra_landscape_changed", myLandscapeChanged);

		// The weather section adds its own result extras when it exists; it is absent for a
		// geolocated home.
		WeatherFragment weatherFragment = (WeatherFragment)getChildFragmentManager().findFragmentById(R.id.weather_section);
		if (weatherFragment != null) {
			weatherFragment.fillResultIntent(resultIntent);
		}

		myLocationManager.apply();

		myLocationManager.invalidate();
		finishWithResult(AppCompatActivity.RESULT_OK, resultIntent);
	}

	/**
	 * Returns "Default" when the resolver has no landscape and the localized manifest name when
	 * one is loaded. A remote landscape without a manifest starts a load and returns "", and
	 * onManifestLoadFinish calls back in to fill the label. A local landscape without a manifest
	 * yields "".
	 */
	private String formatLandscapeSummary() {
		String noLandscapeSummary = Localizer.get("Default");
		String landscapeId = Host.geti().getLandscapeResolver().getLandscapeId(myLocationId);
		if (landscapeId == null) {
			return noLandscapeSummary;
		}
		
		String label = "";
		LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
		if (info != null && info.hasManifest()) {
			label = Localizer.get(info.getManifest().getName());
		} else if(LandscapeInfo.isRemote(landscapeId)) {
			if (myManifestLoadTask != null) {
				return "";
			}
			myManifestLoadTask = new LandscapeManifestLoadTask(landscapeId);
			myManifestLoadTask.onFinishSignal.add(onManifestLoadFinish);
			myManifestLoadTask.start();
		}
		return label;
	}
	
	/**
	 * Detaches and clears the task before checking success, so a later formatLandscapeSummary call
	 * is free to start another load; only a successful load redraws the label.
	 */
	private EventListener<Event> onManifestLoadFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			LoadTask task = myManifestLoadTask;
			myManifestLoadTask.onFinishSignal.remove(onManifestLoadFinish);
			myManifestLoadTask = null;
			if (!task.isSuccess()) {
				return;
			}
			myLandscapeNameTextView.setText(formatLandscapeSummary());
		}
	};

	/**
	 * Opens the landscape organizer in selection mode with the current pick preselected; the
	 * result comes back to onLandscapeOrganizerFinish.
	 */
	private void openLandscapeOrganizer() {
		Intent intent = new Intent();
		intent.putExtra("locationId", myLocationId);
		intent.putExtra("resolvedLocationId", myResolvedId);
		intent.putExtra("selectedLandscapeId", Host.geti().getLandscapeResolver().getLandscapeId(myLocationId));
		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		intent.putExtra("extra_landscape_selection_mode", true);
		startActivityForResult(intent, RC_LANDSCAPE_ORGANIZER);

	}

	/**
	 * Beyond looking up the info, this refreshes myGeoLocationInfo and myGeoLocationId and, for a
	 * geolocated home whose geolocation has resolved to a place, resets myResolvedId to the
	 * resolution of "#home". The info returned may be null.
	 */
	private LocationInfo getLocationInfo() {

		myGeoLocationInfo = myLocationManager.getGeoLocationInfo();
		if (this.isGeoLocation() && (myGeoLocationInfo.getLocationId() != null)) {
			myResolvedId = myLocationManager.resolveId("#home");
		}
		myGeoLocationId = myLocationManager.getGeoLocationId();
		LocationInfo info = Location2.get(myResolvedId);

		return info;
	}
	
	/**
	 * Falls back to the localized "Home" followed by " ?" when nothing resolves or no formatted
	 * name exists.
	 */
	private String getLocationName() {
		LocationInfo info = getLocationInfo();
		String result = info != null ? info.getFormattedName()  : null;
		if (result == null) {
			result = Localizer.get("Home") + " ?";
		}
		return result;
	}

	/**
	 * Title precedence: "Current Location" for a geolocated home, then "Home", then the location's
	 * name, then "?".
	 */
	private String getScreenTitle() {
		LocationInfo info =  this.getLocationInfo();
		return this.isGeoLocation()? Localizer.get("Current Location") :	(this.myIsHome? Localizer.get("Home") : (info != null? info.getName() : "?"));
	}

	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case RC_LANDSCAPE_ORGANIZER:
			this.onLandscapeOrganizerFinish(resultCode, data);
			break;
		case RC_LOCATION_SEARCH:
			this.onLocationSearchFinish(resultCode, data);
				break;
		}
		
	}

	private boolean isGeoLocation() {
		// Geolocation only applies to the home location; a non-home screen is never geolocated
		// even if the manager has geolocation enabled.
		return myIsHome && myLocationManager.isGeoLocationEnabled();
	}

	/**
	 * Maps the edited location to its city entry through the manager; null when the location
	 * itself does not resolve.
	 */
	private LocationInfo resolveCityInfo()
	{
		LocationInfo info = getLocationInfo();
		if (info == null) {
			return null;
		}
		LocationInfo cityInfo = Location2.get(myLocationManager.resolveCityId(info.getId()));
		return cityInfo;
	}

	/**
	 * Without a location server URL the search is not started and the event is only logged.
	 * CLEAR_TOP reuses an existing search activity already in the task.
	 */
	private void search(String query, int requestCode) {
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);

		intent.setFlags(intent.getFlags() | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra("query", query);
		String url = RequestDefaults.locationServerUrl;
		if (url != null)
		{
			intent.putExtra("extraServerUrl", url);
			intent.putExtra("extraLanguage", Localizer.toLanguageCode(Localizer.getLocale()));
		}else{
			Log.info("locationServerUrl is null, skipped");
			return;
		}
		startActivityForResult(intent, requestCode);
	}


	/**
	 * Runs on every updateScreen, not only for home, so myYoSwitch is always assigned. The near-me
	 * icon and an on switch both need geolocation with granted permission; the switch also needs
	 * location services enabled.
	 */
	private void setupHomeSection() {
		ImageView imageView = (ImageView) myRootView.findViewById(R.id.image_home);
		int resource = R.drawable.ic_home_grey600_24dp;
		boolean isGeoLocation = isGeoLocation();
		boolean isPermissionGranted = PermissionChecker.isGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
		if (isGeoLocation && isPermissionGranted) {
			resource = R.drawable.ic_near_me_grey_24dp;
		}
		imageView.setImageResource(resource);
		Button changeButton = (Button) myRootView.findViewById(R.id.change_button);
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onChangeHomeClicked(v);
			}
		});
		changeButton.setText(Localizer.get("Change"));
        
        myYoSwitch =  (YoSwitch) myRootView.findViewById(R.id.use_current);
		myYoSwitch.setText(Localizer.get("Use current location"));
		// The listener is removed before the initial setChecked so showing the stored state does
		// not run onUseCurrentToggled.
		myYoSwitch.setOnCheckedChangeListener(null);
		myYoSwitch.setChecked(isGeoLocation && isPermissionGranted && MemoryMonitor.isLocationEnabled(getActivity()));
		myYoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onUseCurrentToggled(buttonView, isChecked);
			}
		});

		((TextView)myRootView.findViewById(R.id.name_home)).setText(getLocationName());
	}

	/**
	 * Explains that location access is blocked; the single button leads to the app's system
	 * settings.
	 */
	private void showGeoLocationPermissionBlockedDialog() {
		final FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(Localizer.get("Location access restricted for YoWindow.") + " "
				+ Localizer.get("Enable location access in YoWindow system settings."));
		builder.setPositiveButton(Localizer.format("Open {0}", Localizer.getSystemSettingsName()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOpenSettingsClicked(dialog, which);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The flag is set so onResume, after the user returns, can switch current location on if
	 * access is now allowed.
	 */
	private void onOpenSettingsClicked(DialogInterface dialog, int which) {
		startActivity(MemoryMonitor.createAppSettingsIntent(getActivity()));
		myOpenedSettings = true;
	}

	/**
	 * Rebuilds every section from the current model. The weather section is rebuilt now, or
	 * deferred while paused, and listeners are attached again on each call, so it can run
	 * repeatedly without stacking them. It must run after myRootView exists.
	 */
	private void updateScreen() {
		if (myIsPaused) {
			myUpdateWeatherProperties = true;
		} else {
			this.updateWeatherFragment();
		}
		this.invalidateOptionsMenu();
		this.setTitle(getScreenTitle());

        ((TextView)myRootView.findViewById(R.id.weatherCaption)).setText(Localizer.get("Weather"));

		View landscapeLabel = myRootView.findViewById(R.id.landscape_label);
		landscapeLabel.setOnClickListener(onLandscapeClick);

		myLandscapeTextView = (TextView) myRootView.findViewById(R.id.landscape_title);
		myLandscapeTextView.setText(Localizer.get("Landscape"));

		myLandscapeNameTextView = (TextView) myRootView.findViewById(R.id.landscape_name);
        myLandscapeNameTextView.setText(formatLandscapeSummary());

		LocationInfo cityInfo = resolveCityInfo();
        // The season override row is shown only in debug builds and only when a city entry
        // resolves.
        boolean isProlandscape = Features.isDebug && cityInfo != null;

        ((TextView)myRootView.findViewById(R.id.advancedCaption)).setText(Localizer.get("Advanced"));
		myRootView.findViewById(R.id.season_override).setVisibility(isProlandscape? View.VISIBLE : View.GONE);
		mySeasonOverrideTextView = (TextView) myRootView.findViewById(R.id.title_season_override);
		mySeasonOverrideTextView.setText(Localizer.get("Override current season"));
		mySeasonOverrideTextView.setOnClickListener(onSeasonOverrideClick);

		String seasonId;
		if (this.isGeoLocation()) {
			seasonId = myGeoLocationInfo.getSeasonId();
		} else {
			// A geolocated home reads the geolocation's stored season; otherwise the city's season
			// is used, or SeasonRegistry.fallbackId when no city resolves.
			seasonId = cityInfo != null? cityInfo.getSeasonId() : SeasonRegistry.fallbackId;
		}
		myOverrideSeasonId = seasonId;
        if (myOverrideSeasonId == null) {
            myOverrideSeasonId = SeasonRegistry.defaultId;
        }

		// A season id with no registered name hides the season label.
		final String currentSeason = SeasonRegistry.names.get(myOverrideSeasonId);

		mySeasonNameTextView = (TextView) myRootView.findViewById(R.id.season_name);
        mySeasonNameTextView.setOnClickListener(onSeasonOverrideClick);

        mySeasonNameTextView.setVisibility(currentSeason != null? View.VISIBLE : View.GONE);
        if (currentSeason != null) {
			mySeasonNameTextView.setText(Localizer.get(currentSeason));
		}
		// The switch is on only when an override season is stored, not when the default is shown
		boolean isOverrideEnabled = seasonId != null;
		mySeasonOverrideSwitch = (SwitchCompat) myRootView.findViewById(R.id.override_season);
		// Detached while syncing so restoring the stored state does not open the confirmation
		// dialog.
		mySeasonOverrideSwitch.setOnCheckedChangeListener(null);
		mySeasonOverrideSwitch.setChecked(isOverrideEnabled);
		mySeasonOverrideSwitch.setOnCheckedChangeListener(onOverrideSeasonToggle);
		this.setOverrideSeasonEnabled(isOverrideEnabled);

		// Labels are built in SeasonRegistry.ids order so a dialog index maps back through
		// ids.get(index).
		mySeasonOverrideLabels = new String[SeasonRegistry.ids.size()];
        int count = SeasonRegistry.ids.size();
		for (int i = 0; i < count; i++) {
			String seasonIdAtIndex = SeasonRegistry.ids.get(i);
			String seasonName = SeasonRegistry.names.get(seasonIdAtIndex);
			mySeasonOverrideLabels[i] = Localizer.get(seasonName);
		}

        // The location id block appears in developer mode or when debug logging is on.
        boolean showLocationId = Features.developerMode || Log.debugEnabled;

		myRootView.findViewById(R.id.locationIdBlock).setVisibility(showLocationId ? View.VISIBLE : View.GONE);
		if (showLocationId) {
			TextView locationIdLabel = (TextView)myRootView.findViewById(R.id.locationIdLabel);
			locationIdLabel.setText(Localizer.get("Location ID"));
			TextView locationIdTextView = (TextView)myRootView.findViewById(R.id.locationId);
			locationIdTextView.setText(LocationIds.formatForDisplay(myResolvedId));
			locationIdTextView.setVisibility(showLocationId ? View.VISIBLE : View.GONE);
		}
		
		// Done last so the home section sees the ids and geolocation state settled above.
		this.setupHomeSection();

		
	}
	
	/**
	 * A geolocated home removes any weather section and hides its caption. Otherwise a fresh
	 * WeatherFragment replaces the current one on each call, seeded with the location id and the
	 * manager's default current and forecast provider ids, so the previous section's state is not
	 * kept.
	 */
	private void updateWeatherFragment() {
		boolean isGeoLocation = this.isGeoLocation();
		myRootView.findViewById(R.id.weatherCaption).setVisibility(isGeoLocation? View.GONE : View.VISIBLE);
		if (isGeoLocation) {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.weather_section);
			if (fragment != null) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
			return;
		}
		
		Fragment fragment = new WeatherFragment();

		Bundle args = new Bundle();
		args.putString("extra_location_id", myLocationId);
		args.putBoolean("isGeoLocation", isGeoLocation());
		LocationInfo info = this.getLocationInfo();
		if (info == null) {
			// The fragment is still built when the location does not resolve; only a warning is
			// logged.
			Log.warn("locationInfo is null, myResolvedId=" + myResolvedId);
		}

		TimeUtils.now();
		args.putString("defaultCurrentProviderId", myLocationManager.getDefaultProviderId(myLocationId, "current"));
		args.putString("defaultForecastProviderId", myLocationManager.getDefaultProviderId(myLocationId, "forecast"));

		fragment.setArguments(args);

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.weather_section, fragment);
		transaction.commit();
	}
	
	/**
	 * Listener fields are created once, so updateScreen reattaches the same instances.
	 */
	private View.OnClickListener onLandscapeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onLandscapeClicked(v);
		}


		
	};

	private View.OnClickListener onSeasonOverrideClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onSeasonOverrideClicked(v);
		}

	};

	/**
	 * Posted from onResume so the deferred weather rebuild runs after resuming has finished.
	 */
	private class ApplyPendingWeatherUpdate implements Runnable {
		@Override
		public void run() {
			applyPendingWeatherUpdate();
		}
	}
}
