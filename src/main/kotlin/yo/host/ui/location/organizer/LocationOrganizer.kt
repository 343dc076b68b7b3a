/*
 * Runs the location search screen through three flags. searching means a query or a home change is
 * under way; showingResults means the list holds server matches rather than the home and recents;
 * homeSearch means the next found location becomes the home. Typing cancels any running task and
 * starts a JSON search, and tapping a match starts an info load. Each finish callback ignores a
 * cancelled task and shows any error, which retry can restart. attach must come before anything is
 * shown, and after dispose the callbacks return early because the view is null.
 */
package yo.host.ui.location.organizer

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.model.data.server.RequestDefaults
import core.app.ActivityResultHandler
import kotlinx.serialization.json.JsonArray
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.locale.Localizer
import rs.lib.mp.task.LoadTask
import yo.host.Host
import yo.host.ui.location.organizer.view.LocationItem
import yo.host.ui.location.organizer.view.LocationSearchView
import yo.lib.model.server.LocationServer
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.LocationManager

/**
 * Drives a LocationSearchView: lists the home and the recent locations, searches the location
 * server as the user types (a found location's info is loaded when it is not known yet), and
 * carries out the actions of a location's menu. Changing the home searches for the new one in
 * the same view, where "Use current location" turns geolocation on for the home. A picked
 * location goes to onLocationSelected in picker mode; otherwise it joins the recents. The voice
 * button searches for what the system's speech recognizer heard.
 */
class LocationOrganizer(private val fragment: Fragment) {

    /**
     * Goes out on onLocationSelected in picker mode only. isHome is true only for the home row
     * picked from the list, and a found location always comes with false.
     */
    class SelectEvent(@JvmField val locationId: String?, @JvmField val isHome: Boolean) : Event(SELECT)

    @JvmField
    val onLocationSelected = Signal<Event>()

    private var pickerMode = false
    private var resultHandler: ActivityResultHandler? = null
    private var view: LocationSearchView? = null
    private val popupMenu = LocationItemPopupMenu()
    private var searching = false
    private var showingResults = false
    private var homeSearch = false
    /**
     * Each running task is kept so that a new query, back or dispose can cancel it and retry can
     * restart it.
     */
    private var searchTask: JsonLoadTask? = null
    private var infoTask: LocationInfoLoadTask? = null

    /**
     * Looked up on each use rather than held.
     */
    private val locationManager: LocationManager
        get() = Host.geti().getModel().getLocationManager()

    fun setPickerMode(value: Boolean) {
        pickerMode = value
    }

    fun setActivityResultHandler(handler: ActivityResultHandler) {
        resultHandler = handler
    }

    fun isAttached(): Boolean = view != null

    fun attach(view: LocationSearchView, placeholder: ViewGroup) {
        this.view = view
        view.backClicks.add(EventListener { fragment.requireActivity().onBackPressed() })
        view.textChanges.add(EventListener { onTextChange(it ?: "") })
        // A submit hides the keyboard and then searches like typed text, so submitting the same
        // text again cancels and restarts the search.
        view.searchSubmits.add(EventListener {
            view.hideKeyboard(true)
            onTextChange(it ?: "")
        })
        view.retryClicks.add(EventListener { retry() })
        view.locationClicks.add(EventListener { useCurrentLocation() })
        view.voiceClicks.add(EventListener { listen() })
        view.itemController.onItemClick = { onItemClick(it) }
        view.itemController.onMenuClick = { anchor, index -> showMenu(anchor, index) }
        showList()
    }

    /** Back leaves a search for the list; true when it did. */
    fun handleBackPressed(): Boolean {
        // Outside a search the caller handles back. Inside one, including a home change, it also
        // clears homeSearch so that a later pick is not taken as the home.
        if (view == null || !searching) return false
        homeSearch = false
        backToList()
        return true
    }

    fun dispose() {
        cancelTasks()
        popupMenu.clearEvents()
        view?.reset()
        view = null
    }

    private fun showList() {
        val view = view ?: return
        cancelTasks()
        searching = false
        showingResults = false
        // Lists the home first when it resolves, then the recents without the home, so the home
        // never shows twice and only the recents are deletable. For example, home "a" with recents
        // [b, a, c] gives the rows a (home), b, c.
        val manager = locationManager
        val items = ArrayList<LocationItem>()
        val homeId = manager.resolveId(LocationManager.HOME)
        if (homeId != null) items.add(LocationItem(homeId, nameOf(homeId), isHome = true))
        for (id in manager.getRecents()) {
            if (id != homeId) items.add(LocationItem(id, nameOf(id), isDeletable = true))
        }
        view.state = 0
        view.setDefaultHint()
        view.showItems(items, true)
    }

    private fun backToList() {
        // Clearing the editor hides the list, so it is shown again after.
        view?.clearSearch()
        showList()
    }

    private fun nameOf(id: String): String = Location2.get(id)?.getName() ?: id

    private fun onTextChange(text: String) {
        val view = view ?: return
        val query = text.trim()
        cancelTasks()
        if (query.isEmpty()) {
            // An emptied query during a home change stays in the home-change state instead of
            // falling back to the list.
            if (homeSearch) view.state = 4 else showList()
            return
        }
        searching = true
        showingResults = false
        // For example, "ab" has 2 characters, fewer than 3, so only the hint shows and no request
        // is sent.
        if (query.length < getMinQueryLength(query)) {
            view.state = 0
            // The list may still show under state 0, which the view does not apply again.
            view.hideSuggestionsSection()
            view.showHint(Localizer.get("Enter at least 3 characters"))
            return
        }
        // Asks for up to 100 full-search matches. When no URL can be composed, no request is made.
        val url = LocationServer.geti().composeLocationSearchUrl(RequestDefaults.locationServerUrl, query, null, 100, "full_search")
            ?: return
        val task = JsonLoadTask(url)
        task.cacheNeverExpires = true
        task.onFinishCallback = LoadTask.FinishCallback { onSearchFinish(task, query) }
        searchTask = task
        view.state = 1
        task.start()
    }

    private fun onSearchFinish(task: JsonLoadTask, query: String) {
        val view = view ?: return
        // A task cancelled by a newer query finishes silently, because the newer task owns the
        // view.
        if (task.isCancelled) return
        val error = task.error
        // On an error the task stays in searchTask so that retry can restart it. It is cleared
        // only on success.
        if (error != null) {
            view.showError(error.message)
            return
        }
        searchTask = null
        // A reply that is not an array counts as empty. A record without a usable geoname_id is
        // skipped, and one with no "value" is titled with its id.
        val items = (task.json as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
            val id = LocationIds.normalize(JsonUtil.getString(it, "geoname_id")) ?: return@mapNotNull null
            LocationItem(id, JsonUtil.getString(it, "value") ?: id)
        }
        if (items.isEmpty()) {
            view.showNoResults(query)
            return
        }
        showingResults = true
        view.state = 0
        view.showItems(items, true)
    }

    private fun retry() {
        // A successful search clears searchTask before a match can start the info load, so the
        // info task is checked first and is the one that failed.
        val task = infoTask ?: searchTask ?: return
        view?.state = 1
        task.retry(true, true)
    }

    private fun cancelTasks() {
        searchTask?.cancel()
        searchTask = null
        infoTask?.cancel()
        infoTask = null
    }

    private fun onItemClick(index: Int) {
        val view = view ?: return
        val item = view.items.getOrNull(index) ?: return
        // The home and recent rows are known locations already, so they are picked at once.
        if (!showingResults) {
            select(item.locationId, item.isHome)
            return
        }
        // A found location's info is loaded first, from the server when it is not known yet.
        val task = LocationInfoLoadTask(LocationInfoRequest(item.locationId))
        task.onFinishCallback = LoadTask.FinishCallback { onInfoFinish(task) }
        infoTask = task
        view.state = 1
        task.start()
    }

    private fun onInfoFinish(task: LocationInfoLoadTask) {
        val view = view ?: return
        if (task.isCancelled) return
        val error = task.error
        if (error != null) {
            view.showError(error.message)
            return
        }
        infoTask = null
        val id = task.info?.getId() ?: return
        // During a home change the found location becomes the home instead of being picked.
        if (homeSearch) setHome(id) else select(id, false)
    }

    private fun select(id: String, isHome: Boolean) {
        if (pickerMode) {
            onLocationSelected.dispatch(SelectEvent(id, isHome))
            return
        }
        // The home is never added to the recents, and in picker mode nothing is saved.
        if (!isHome) save { it.addRecentCity(id) }
        backToList()
    }

    private fun showMenu(anchor: View, index: Int) {
        val item = view?.items?.getOrNull(index) ?: return
        popupMenu.events.add(EventListener { onItemAction(it) })
        popupMenu.show(fragment.requireActivity(), anchor, item)
    }

    private fun onItemAction(e: ItemActionEvent) {
        // The codes are 0 change home, 1 delete, 2 properties and 3 make home. Any other value is
        // ignored.
        when (e.action) {
            0 -> changeHome()
            1 -> delete(e.item)
            2 -> openProperties(e.item)
            3 -> setHome(e.item.locationId)
        }
    }

    private fun changeHome() {
        val view = view ?: return
        homeSearch = true
        searching = true
        view.state = 4
        view.requestEditorFocus(true)
        view.showKeyboard()
    }

    private fun delete(item: LocationItem) {
        val view = view ?: return
        // The index is taken before saving. A row the view no longer holds is still removed from
        // the recents.
        val index = view.items.indexOf(item)
        save { it.removeRecent(item.locationId) }
        if (index != -1) view.removeItem(index)
    }

    private fun openProperties(item: LocationItem) {
        val activity = fragment.requireActivity()
        // The home is passed as LocationManager.HOME rather than its resolved id, together with
        // flags for home and deletable.
        val intent = Intent().setClassName(activity, PROPERTIES_ACTIVITY)
            .putExtra("extra_location_id", if (item.isHome) LocationManager.HOME else item.locationId)
            .putExtra("extra_is_home", item.isHome)
            .putExtra("canDelete", item.isDeletable)
        resultHandler?.startActivityForResult(fragment, intent) { resultCode, _ ->
            // A renamed or changed location shows with its new name.
            if (resultCode == Activity.RESULT_OK) showList()
        }
    }

    /** The new home, geolocation off; the old home joins the recents. */
    private fun setHome(id: String) {
        // For example, with home "a" and recents [b, c], making "b" the home removes b from the
        // recents, adds a, and sets the fixed home to b.
        save {
            val oldHome = it.fixedHomeId
            it.isGeoLocationEnabled = false
            it.fixedHomeId = id
            it.removeRecent(id)
            if (oldHome != null && oldHome != id) it.addRecentCity(oldHome)
        }
        homeSearch = false
        backToList()
    }

    /** The system's speech recognizer; the text it heard becomes the query. */
    private fun listen() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        resultHandler?.startActivityForResult(fragment, intent) { resultCode, data ->
            val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            // Only the first result, which the recognizer ranks most likely, becomes the editor's
            // text. A cancelled or empty result changes nothing.
            if (resultCode == Activity.RESULT_OK && text != null) view?.setText(text)
        }
    }

    private fun useCurrentLocation() {
        save { it.isGeoLocationEnabled = true }
        homeSearch = false
        backToList()
    }

    /** Changes the locations, tells the manager's listeners and writes them to the options. */
    private fun save(change: (LocationManager) -> Unit) {
        // Every change to the locations in this class goes through here, so each one is applied
        // and invalidated the same way.
        val manager = locationManager
        change(manager)
        manager.apply()
        manager.invalidate()
    }

    companion object {
        private const val SELECT = "select"

        /** The screen of a location's properties. */
        private const val PROPERTIES_ACTIVITY = "yo.host.ui.location.properties.LocationPropertiesActivity"

        /**
         * The minimum is 3 for any query. The suggestion provider uses the same limit.
         */
        @JvmStatic
        fun getMinQueryLength(query: String): Int = 3
    }
}
