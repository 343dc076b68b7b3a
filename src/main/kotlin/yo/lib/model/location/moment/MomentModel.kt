package yo.lib.model.location.moment

import app.core.AppHost
import rs.lib.mp.Threads
import rs.lib.mp.astro.GeoLocation
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.Moment
import weather.model.WeatherLoadTask
import weather.model.WeatherRequest
import weather.model.WeatherHost
import weather.model.WeatherSnapshot
import yo.host.Host
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationManager

/**
 * The moment a stage shows: a location's time (now, while the moment is live) and its weather.
 * With a location id (such as "#home") it follows the host model: the place the id resolves to,
 * with its position and UTC offset, and the current weather the WeatherHost keeps for it, which it
 * loads when it is missing or out of date. The host model is read on the main thread; the moment
 * model changes on the thread that made it. onChange tells what changed, a DeltaEvent whose delta
 * is a MomentModelDelta; invalidateAll() marks everything changed for apply() to tell.
 */
class MomentModel {
    /**
     * Results are posted back to the thread that made the model, or to the main thread if that has
     * no controller.
     */
    private val thread: ThreadController = Threads.getCurrentController() ?: Threads.getMainController()

    @JvmField
    val moment = Moment()

    @JvmField
    val weather = WeatherSnapshot()

    /** The forecast the moment's days are read from; its views set it. */
    @JvmField
    val day = MomentDay()

    @JvmField
    val onChange = Signal<Event>()

    var locationId: String? = null
        private set

    /** The id the location id resolved to, null while not known. */
    var resolvedId: String? = null
        private set

    var geoLocation: GeoLocation? = null
        private set

    /** The season chosen for the location, null for that of the date. */
    var seasonId: String? = null
        private set

    private var pending: MomentModelDelta? = null

    /**
     * Moment changes are dispatched at once, not held for apply().
     */
    private val onMomentChange = EventListener<Event> { dispatch(MomentModelDelta().also { it.moment = true }) }

    // The host side, on the main thread.
    private var followedId: String? = null
    private var manager: LocationManager? = null
    private var weatherTask: WeatherLoadTask? = null
    private val onManagerChange = EventListener<Event> { readHost() }

    init {
        moment.changeEvent.add(onMomentChange)
    }

    fun setLocationId(id: String?) {
        locationId = id
        // Cleared until the main thread resolves the new id.
        resolvedId = null
        AppHost.instance.mainThread.post { follow(id) }
    }

    fun invalidateAll() {
        // Replaces any pending delta; nothing is dispatched until apply().
        pending = MomentModelDelta().also {
            it.location = true
            it.moment = true
            it.weather = true
        }
    }

    fun apply() {
        // Nothing pending, nothing dispatched.
        val delta = pending ?: return
        pending = null
        dispatch(delta)
    }

    fun dispose() {
        moment.changeEvent.remove(onMomentChange)
        AppHost.instance.mainThread.post { follow(null) }
    }

    private fun follow(id: String?) {
        // Following a new id, or null on dispose, first drops the old listener and any load in
        // flight.
        manager?.onChange?.remove(onManagerChange)
        manager = null
        weatherTask?.cancel()
        weatherTask = null
        followedId = id
        if (id == null) return
        manager = Host.geti().getModel().getLocationManager().also { it.onChange.add(onManagerChange) }
        readHost()
    }

    private fun readHost() {
        val manager = manager ?: return
        val id = followedId ?: return
        val resolved = manager.resolveId(id)
        val info = Location2.get(resolved)
        val geo = info?.geoLocation()
        // An unknown or NaN offset is taken as UTC.
        val offset = info?.utcOffset()?.takeUnless { it.isNaN() } ?: 0f
        val season = info?.getSeasonId()
        val request = manager.createWeatherRequest(id, "current")
        val record = WeatherHost.getInstance().findRecord(request, false)
        val snapshot = WeatherSnapshot()
        // A missing or invalid record leaves the snapshot empty.
        if (record != null && record.state.isValid) snapshot.copyFrom(record.weather)
        // Loads only for a resolved place whose record is missing or out of date, and never twice
        // at once.
        if (resolved != null && (record == null || !record.isUpdated()) && weatherTask == null) loadWeather(request)
        // Everything is read here on the main thread and handed to the model's thread.
        thread.post { apply(id, resolved, geo, offset, season, snapshot) }
    }

    private fun loadWeather(request: WeatherRequest) {
        val task = WeatherLoadTask(request)
        weatherTask = task
        task.onFinishSignal.add {
            // A task replaced or cancelled by follow() is ignored.
            if (weatherTask === task) {
                weatherTask = null
                if (task.isSuccess) readHost()
            }
        }
        task.start()
    }

    private fun apply(id: String, resolved: String?, geo: GeoLocation?, utcOffset: Float, season: String?, snapshot: WeatherSnapshot) {
        // A result for an id set before the latest setLocationId is dropped.
        if (id != locationId) return
        resolvedId = resolved
        geoLocation = geo
        seasonId = season
        weather.copyFrom(snapshot)
        moment.setTimeZone(utcOffset)
        moment.commit()
        dispatch(MomentModelDelta().also {
            it.location = true
            it.weather = true
        })
    }

    private fun dispatch(delta: MomentModelDelta) {
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }
}

/** What changed in a MomentModel: the location, the moment's time, the weather. */
class MomentModelDelta {
    @JvmField
    var location = false

    @JvmField
    var moment = false

    @JvmField
    var weather = false
}
