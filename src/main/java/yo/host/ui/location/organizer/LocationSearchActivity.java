/*
 * Runs a location search screen. A JSON load task fetches matching places from the server URL
 * given in the intent, and picking a result resolves its LocationInfo before the id and name are
 * returned as the activity result. Intents arrive through handleIntent in two forms: a search
 * action carrying a query, or a view action whose data is a "recent:" id or JSON text from a
 * suggestion. selectLocation stores the pending id and name that the info loader shares, then
 * either finishes at once with cached info or starts an info task whose listener finishes later.
 * At most one search task and one info task are tracked at a time, and onDestroy cancels whichever
 * is pending.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import core.android.ui.BaseActivity;

import app.core.Log;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.Features;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonLoadTask;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.StringUtil;
import rs.lib.util.TextUtil;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.server.LocationServer;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoLoadTask;
import yo.lib.mp.model.location.LocationInfoRequest;
import yo.lib.mp.model.location.LocationManager;

public class LocationSearchActivity extends BaseActivity {
	private LocationSearchAdapter resultsAdapter;
	private CursorAdapter suggestionsAdapter;
	/**
	 * Holds the last query passed to startSearch; it is quoted in the nothing-found row.
	 */
	private String lastQuery;
	private Drawable clearIcon;
	private ImageView clearButton;
	/**
	 * The id and name of the location being selected, kept so the info listener can finish with
	 * them after an asynchronous load.
	 */
	private String pendingLocationId;
	private String pendingName;
	/**
	 * The search server base URL from the intent; when it is absent the activity marks itself
	 * invalid.
	 */
	private String serverUrl;
	private String language;
	private JsonLoadTask searchTask;
	/**
	 * Set when this search is the first pick of a home location; it shows a hint label and is
	 * passed back in the result.
	 */
	private boolean initialHomeSearch;
	/**
	 * When set, a search intent with an empty query lists recent locations instead.
	 */
	private boolean showRecents;
	private LinearLayout progressContainer;
	private Button retryButton;
	private LocationInfoLoadTask infoTask;
	private View errorView;
	private SearchView searchView;
	private View searchContent;
	private ListView resultsList;
	private TextView hintLabel;
	private TextView hintView;
	/**
	 * True when no server URL was supplied; startSearch then returns at once, so no search is ever
	 * sent.
	 */
	private boolean invalidState = false;

	public LocationSearchActivity() {
		super(Host.geti().hostContext);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_search);
        Toolbar toolbar = getActionBarToolbar();

        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_up));
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(v -> navigateUp(v));

        searchView = (SearchView)findViewById(R.id.search_view);
        hintView = (TextView) findViewById(R.id.search_hint);
        hintView.setText(Localizer.get("Enter at least 3 characters"));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        showRecents = getIntent().getBooleanExtra("extra_show_recents", false);
        serverUrl = getIntent().getStringExtra("extraServerUrl");
        // Without a server URL the search view is left unconfigured, but the rest of the layout is
        // still built so the screen can show.
        if (serverUrl == null) {
			invalidState = true;
			Log.error("LocationSearchActivity.enterUnexpectedState");
		} else {
	        language = getIntent().getStringExtra("extraLanguage");

	        initialHomeSearch = getIntent().getBooleanExtra("initialHomeSearch", false);

	        setupSearchView();
		}
        searchContent = findViewById(R.id.search_content);
        resultsAdapter = new LocationSearchAdapter(this, new ArrayList<>());
        resultsList = (ListView)findViewById(R.id.search_list);
        resultsList.setAdapter(resultsAdapter);
        resultsList.setOnItemClickListener(itemClickListener);
        hintLabel = (TextView)findViewById(R.id.hintLabel);
        progressContainer = (LinearLayout)findViewById(R.id.search_progress_container);

        errorView = findViewById(R.id.errorView);
        TextView errorLabel = (TextView)errorView.findViewById(R.id.label);
        errorLabel.setText(Localizer.get("Error"));
        errorView.setVisibility(View.GONE);
        retryButton = (Button)findViewById(R.id.retryButton);
        retryButton.setText(Localizer.get("Retry"));
        retryButton.setVisibility(View.GONE);

        // The launching intent is handled only after all views exist, because handleIntent can
        // touch the adapter, the hint label and the progress views.
        handleIntent(getIntent());
	}

	private void navigateUp(View view) {
		BaseActivity.navigateUpOrBack(this, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return the new intent rather than the launching
		// one.
		setIntent(intent);
		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		if (searchTask != null) {
			searchTask.cancel();
		}
		if (infoTask != null) {
			infoTask.cancel();
		}
		super.onDestroy();
	}

	private void handleIntent(final Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra("query");
			// The home hint takes priority over recents; a non-empty query is searched in either
			// case.
			if (initialHomeSearch) {
				hintLabel.setVisibility(View.VISIBLE);
				hintLabel.setText(Localizer.get("To get started, pick your home location"));
			} else if (showRecents && TextUtils.isEmpty(query)) {
				showRecentLocations();
			}
			if (!TextUtils.isEmpty(query)) {
				startSearch(query);
			}
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String data = intent.getDataString();
			Utils.assertNotNull(data, "search suggestion data null");
			if (data == null) {
				Log.error("search suggestion data null");
				return;
			}
			if (StringUtil.equal(data, "error")) {
				return;
			}
			String locationId;
			String name;
			// A "recent:" payload carries a bare id whose name comes from cached location info;
			// any other payload is parsed as JSON with geoname_id and name fields.
			if (data.startsWith("recent:")) {
				locationId = data.replace("recent:", "");
				LocationInfo info = Location2.get(locationId);
				name = info.getName();
			}
			else {
				JSONObject json = null;
				try {
					json = new JSONObject(data);
				} catch (JSONException ex) {
					String message = "data...\n\"" + data + "\"\nexception...\n" + ex;
					if (Features.isDebug) {
						throw new RuntimeException(message);
					}
					Log.warn(message);
				}
				locationId = LocationIds.normalize(app.core.json.JsonUtil.getString(json, "geoname_id"));
				name = app.core.json.JsonUtil.getString(json, "name");
			}
			selectLocation(locationId, name);
		}

	}

	private EventListener<Event> searchListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			TaskEvent task = (TaskEvent)event;
			// Reads the current task field, which is cleared only after the error check, so a
			// retry reuses the same task and this same listener.
			JsonLoadTask loadTask = searchTask;
			progressContainer.setVisibility(View.GONE);
			RsError error = loadTask.getError();
			// On error the event is consumed and the listener stays registered; the retry button
			// restarts the same task, whose next finish returns here.
			if (error != null) {
				Log.info("onLoadFinish(), error...\n" + error.getDetails());
				task.consume();
				errorView.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener((btn) -> {
					retrySearch(task, btn);
				});
				return;
			}
			// A successful or cancelled load detaches the listener and clears the field before any
			// results are shown.
			searchTask.onFinishSignal.remove(this);
			searchTask = null;
			if (loadTask.isCancelled()) {
				return;
			}
			showSearchContent();
			JsonArray records = (JsonArray)loadTask.getJson();
			// An empty or missing result adds one row whose id is "error"; the click listener
			// ignores that row.
			if (records == null || records.size() == 0) {
				String title = Localizer.format("Nothing was found for \"{0}\"", lastQuery);
				LocationSearchItem resultItem = new LocationSearchItem(title, "error", title);
				resultsAdapter.add(resultItem);
				return;
			}
			int n = records.size();
			try {
				for (int i=0; i<n; i++) {
					JsonObject record = (JsonObject)records.get(i);
					String id = JsonUtil.getString(record, "geoname_id");
					String value = JsonUtil.getString(record, "value");
					// The whole record is kept as JSON text so a later click can read its
					// geoname_id and name from it.
					String name = JsonUtil.toJsonString(record);
					String featureCode = JsonUtil.getString(record, "feature_code");
					LocationSearchItem resultItem = new LocationSearchItem(value, id, name);
					// Records with feature code AIRP get an airport icon; all other rows keep icon
					// id 0.
					if ("AIRP".equals(featureCode)) {
						resultItem.iconResId = R.drawable.ic_airport_24px;
					}
					resultsAdapter.add(resultItem);
				}
			}
			catch (Exception e) {
				if (Features.isDebug) {
					RuntimeException re = new RuntimeException("searchUrl=" + loadTask.getUrl());
					re.initCause(e);
					throw re;
				}
				Log.error("searchUrl=" + loadTask.getUrl(), e);
			}
		}

		private void retrySearch(TaskEvent task, View button) {
			errorView.setVisibility(View.GONE);
			retryButton.setVisibility(View.GONE);
			progressContainer.setVisibility(View.VISIBLE);
			task.getTask().retry(true, true);
		}
	};

	private EventListener<Event> infoListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			TaskEvent task = (TaskEvent)event;
			progressContainer.setVisibility(View.GONE);
			LocationInfo info = infoTask.getInfo();
			// A cancelled load detaches the listener and clears the field. An error keeps the
			// listener attached for a retry, as the search listener does.
			if (infoTask.isCancelled()) {
				infoTask.onFinishSignal.remove(this);
				infoTask = null;
				return;
			} else if (infoTask.getError() != null) {
				task.consume();
				errorView.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener((btn) -> {
					retryInfoLoad(task, btn);
				});
				return;
			}
			showSearchContent();
			infoTask.onFinishSignal.remove(this);
			infoTask = null;
			// The name chosen in the search replaces the loaded name and is applied before the
			// result is returned.
			if (pendingName != null) {
				info.setName(pendingName);
				info.apply();
			}
			finishWithLocation(pendingLocationId, info);
		}

		// Unlike retrySearch, this leaves the error view and the retry button visible while the
		// retry runs.
		private void retryInfoLoad(TaskEvent task, View button) {
			progressContainer.setVisibility(View.VISIBLE);
			task.getTask().retry(true, true);
		}
	};

	private void loadLocationInfo(final String locationId) {
		// Any earlier info load is cancelled and forgotten before a new one starts.
		if (infoTask != null) {
			infoTask.cancel();
			infoTask = null;
		}
		// A null id crashes debug builds; otherwise it is logged with the call stack and the
		// screen stays as it was.
		if (locationId == null) {
			if (Features.isDebug) {
				throw new RuntimeException("locationId is null, unexpected");
			}
			Log.error("LocationSearchActivity.loadInfo(), locationId=null", Diagnostics.getCallStack());
			return;
		}
		Host host = Host.geti();
		host.getModel().getLocationManager();

		LocationInfoRequest request = new LocationInfoRequest(locationId);
		request.requester = "LocationSearchActivity";
		infoTask = new LocationInfoLoadTask(request);
		infoTask.onFinishSignal.add(infoListener);
		infoTask.start();
		// The search content stays hidden behind the progress view until the info listener shows
		// it again.
		hideSearchContent();
		progressContainer.setVisibility(View.VISIBLE);
	}

	private void finishWithLocation(final String locationIdFromSearch, final LocationInfo info) {
		// A null info returns without setting a result or finishing.
		if (info == null) {
			Log.debug("info is null, skipped");
			return;
		}

		String locationId = LocationIds.normalize(locationIdFromSearch);
		Intent intent = new Intent();
		// The result intent carries the normalized id, the pending name and the home-search flag
		// under these extra keys.
		intent.setClass(this, LocationSearchActivity.class);
		intent.putExtra("extraLocationId", locationId);
		intent.putExtra("extraName", pendingName);
		intent.putExtra("initialHomeSearch", initialHomeSearch);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void showSearchContent() {
		searchContent.setVisibility(View.VISIBLE);
	}

	private void hideSearchContent() {
		searchContent.setVisibility(View.GONE);
	}

	/**
	 * Lists recent ids from the location manager under their cached info names. The empty JSON
	 * text makes a click use the row's own id and title.
	 */
	private void showRecentLocations() {
		resultsAdapter.clear();
		Host host = Host.geti();
		LocationManager locationManager = host.getModel().getLocationManager();
		List<String> list = locationManager.getRecents();
		int n = list.size();
		for (int i = 0; i < n; i++) {
			LocationInfo info = Location2.get(list.get(i));
			String name = info.getName();
			LocationSearchItem resultItem = new LocationSearchItem(name, info.getId(), "");
			resultsAdapter.add(resultItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupSearchView() {
		SearchManager manager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo info = manager.getSearchableInfo(getComponentName());
		searchView.setSearchableInfo(info);
		searchView.setIconified(false);
		try {
			// The clear button is found by its support library id so its icon can be saved and
			// hidden while the query is empty. A lookup failure is only logged and leaves
			// clearButton null, which the text listener checks.
			clearButton = (ImageView)searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
			clearIcon = clearButton.getDrawable();
		}
		catch (Exception e) {
			Log.error("Error finding close button", e);
		}

		searchView.setQueryHint(Localizer.get("Location Search"));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				String query = newText.trim();
				boolean hasQuery = query.length() > 0;
				// For example, "par" trims to three characters, enough to switch to the
				// suggestions adapter, while "pa" is not.
				boolean isQueryReadyForSuggestions = query.length() > 2;
				hintView.setVisibility(View.GONE);
				if (isQueryReadyForSuggestions) {
					Log.debug("LocationSearchActivity", "onQueryTextChange: switching to search suggestions adapter");
					searchView.setSuggestionsAdapter(suggestionsAdapter);
				}
				if (clearButton != null) {
					clearButton.setEnabled(hasQuery);
					// With an empty query the clear button is disabled and shows a transparent
					// drawable instead of its icon.
					clearButton.setImageDrawable(hasQuery ? clearIcon : getResources().getDrawable(R.drawable.transparent));
				}

				// Returning false leaves SearchView's default handling, including suggestions, in
				// place.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String newText) {
				String query = newText.trim();
				boolean queryLooksLikeJson = TextUtil.Companion.looksLikeJson(query);
				int minSearchLength = LocationOrganizer.getMinQueryLength(query);
				// For example, with a minimum length of 3, "ab" shows the too-short hint and
				// clears the results. JSON-looking text shorter than the minimum also clears the
				// results, but without the hint.
				boolean hasQueryTooShortHint = newText.length() > 0 && query.length() < minSearchLength && !queryLooksLikeJson;
				// a query shorter than the minimum length is never searched
				boolean isQueryNotWorthSearching = hasQueryTooShortHint || (query.length() < minSearchLength && queryLooksLikeJson);
				hintView.setVisibility(hasQueryTooShortHint ? View.VISIBLE : View.GONE);
				if (isQueryNotWorthSearching) {
					resultsAdapter.clear();
					// Returning true marks the submit as handled, so SearchView does not launch
					// its own search intent.
					return true;
				}
				startSearch(query);
				searchView.clearFocus();
				resultsList.requestFocus();
				if (initialHomeSearch) {
					hintLabel.setVisibility(View.GONE);
				}
				return true;
			}
		});
		// Saves the adapter that SearchView built from the searchable info; the text listener sets
		// it again once a query reaches three characters.
		suggestionsAdapter = searchView.getSuggestionsAdapter();
		String initialQuery = getIntent().getStringExtra("query");
		// Pre-fills the query from the intent without submitting it.
		searchView.setQuery(initialQuery, false);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			LocationSearchItem item = resultsAdapter.getItem(index);
			// The nothing-found row uses the id "error" and cannot be selected.
			if ("error".equals(item.locationId)) {
				return;
			}
			String locationId;
			String name;
			String jsonText = item.jsonText;
			// Recent rows have empty JSON text and use their own id and title; search rows read
			// both from their stored JSON.
			if (TextUtils.isEmpty(jsonText)) {
				locationId = item.locationId;
				name = item.title;
			}
			else {
				JSONObject json = null;
				try {
					json = new JSONObject(jsonText);
				} catch (JSONException ex) {
					Log.error(ex);
				}
				locationId = LocationIds.normalize(app.core.json.JsonUtil.getString(json, "geoname_id"));
				name = app.core.json.JsonUtil.getString(json, "name");
			}
			// A missing id crashes debug builds with the item's details; release builds pass it
			// on, and loadLocationInfo then logs it.
			if (Features.isDebug && locationId == null) {
				throw new RuntimeException("locationId is null for item, name=" + name + ", jsonText...\n" + jsonText);
			}
			selectLocation(locationId, name);
		}
	};

	private void selectLocation(String locationId, String name) {
		pendingLocationId = locationId;
		pendingName = name;
		// Cached info finishes the activity at once; otherwise the info loads in the background
		// and infoListener finishes with the pending id and name.
		LocationInfo info = Location2.get(locationId);
		if (info != null) {
			finishWithLocation(locationId, info);
		} else {
			loadLocationInfo(locationId);
		}
	}

	private void startSearch(String query) {
		if (invalidState) {
			return;
		}
		lastQuery = query;
		resultsAdapter.clear();
		// A previous search that is still running is cancelled before the field is replaced.
		if (searchTask != null) {
			Log.warn("myLoadTask is not null");
			if (searchTask.isRunning()) {
				searchTask.cancel();
			}
		}

		String url = buildSearchUrl(query);
		if (url == null) {
			return;
		}
		hideSearchContent();
		errorView.setVisibility(View.GONE);
		progressContainer.setVisibility(View.VISIBLE);
		searchTask = new JsonLoadTask(url);
		// Cached responses for a search URL never expire.
		searchTask.setCacheNeverExpires(true);
		searchTask.onFinishSignal.add(searchListener);
		searchTask.start();
	}

	private String buildSearchUrl(String query) {
		return LocationServer.geti().composeLocationSearchUrl(serverUrl, query, language, 100, "full_search");
	}

	/**
	 * One result row: the title shown through toString, the id ("error" for the nothing-found
	 * row), optional JSON text and an icon resource id.
	 */
	private static class LocationSearchItem {
		public String locationId;
		public String title;
		public String jsonText;
		public int iconResId;

		public LocationSearchItem(String name, String id, String jsonStr) {
			title = name;
			locationId = id;
			jsonText = jsonStr;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Reuses recycled row views and binds each item's title and icon into them.
	 */
	private static class LocationSearchAdapter extends ArrayAdapter<LocationSearchItem> {

		public LocationSearchAdapter(Context context, List<LocationSearchItem> list) {
			super(context, R.layout.location_search_activity_list_item, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.location_search_activity_list_item, parent, false);
			}

			LocationSearchItem item = getItem(position);
			TextView textView = (TextView)convertView.findViewById(R.id.location_search_list_item);
			textView.setText(item.toString());
			ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);
			// An icon id of 0 leaves the row without an image, so a recycled row does not keep a
			// previous airport icon.
			iconView.setImageResource(item.iconResId);
			return convertView;
		}
	}
}
