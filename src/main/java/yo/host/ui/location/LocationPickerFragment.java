/*
 * Embeds a location organizer in picker mode and turns its selection event into the activity
 * result. onCreate builds the organizer and the activity result handler it shares. doCreateView
 * wires up the search view and the selection listener, and onResume attaches the organizer once
 * those views exist. A chosen location that is not home and not already recent is added to the
 * recents list before the activity finishes. An empty id turns the result into a cancellation.
 */
package yo.host.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import core.app.ui.BaseFragment;
import core.app.ActivityResultHandler;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationOrganizer;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.lib.mp.model.location.LocationManager;

public class LocationPickerFragment extends BaseFragment {
	private ViewGroup placeholder;
	private LocationSearchView searchView;
	private LocationOrganizer organizer;
	private ActivityResultHandler activityResultHandler;

	@Override
	public boolean doBackPressed() {
		// Returns true when the organizer consumed the back press, so the hosting activity skips
		// its default back handling.
		return organizer.handleBackPressed();
	}

	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.location_picker_fragment, container, false);

		searchView = (LocationSearchView)rootView.findViewById(R.id.search_view_root);
		searchView.initialize();
		// The placeholder is looked up on the host activity, not in this fragment's inflated view.
		placeholder = (ViewGroup)getActivity().findViewById(R.id.fragment_placeholder);
		organizer.onLocationSelected.add((EventListener<Event>) (event) -> onLocationChosen(event));
		return rootView;
	}
	
	@Override
	public void doDestroy() {
		organizer.dispose();
	}

	public LocationPickerFragment() {
		setLogTag("LocationPickerFragment");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (activityResultHandler.handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The organizer and the handler are created here because doCreateView, onResume and
		// onActivityResult all use them.
		activityResultHandler = new ActivityResultHandler(17);
		organizer = new LocationOrganizer(this);
		organizer.setPickerMode(true);
		organizer.setActivityResultHandler(activityResultHandler);
	}
	
	@Override
	public void onDestroyView() {
		// Listeners are removed along with the view, so a recreated view registers a single new
		// listener in doCreateView.
		organizer.onLocationSelected.removeAll();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The attached check stops repeated resumes from attaching the organizer a second time.
		if (!organizer.isAttached()) {
			organizer.attach(searchView,  placeholder);
		}
	}

	private void onLocationChosen(Event event) {
		LocationOrganizer.SelectEvent e = (LocationOrganizer.SelectEvent)event;
		saveSelectedLocation(e.locationId, e.isHome);
		Intent intent = new Intent();
		String locationId = e.locationId;
		// A home selection returns the fixed marker "#home" instead of its id.
		intent.putExtra("locationId", e.isHome ? "#home" : locationId);
		getActivity().setResult(Activity.RESULT_OK, intent);
		// An empty id replaces the OK result set just above with a cancellation that carries no
		// data.
		if (TextUtils.isEmpty(e.locationId)) {
			getActivity().setResult(Activity.RESULT_CANCELED);
		}
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Only ids that are non-empty, not home and not already in the recents list are added, and
	 * apply then commits the change.
	 */
	private void saveSelectedLocation(String locationId, boolean isHome) {
		if (TextUtils.isEmpty(locationId)) {
			return;
		}

		if (isHome) {
			return;
		}

		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		if (locationManager.isRecent(locationId)) {
			return;
		}
		locationManager.addRecentCity(locationId);
		locationManager.apply();
	}
}
