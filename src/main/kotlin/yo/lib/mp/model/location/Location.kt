package yo.lib.mp.model.location

import rs.lib.mp.Threads
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.TimeUtils
import weather.model.WeatherHost
import weather.model.WeatherLoadTask
import weather.model.WeatherRequest
import yo.lib.mp.model.location.weather.ForecastTable
import yo.lib.mp.model.location.weather.LocationWeather

/**
 * One location a client follows (the client's name tells whose it is), by its id ("#home" too).
 * Once its id is set it follows the host model: the place the id resolves to, that place's info
 * and its forecast, which the WeatherHost keeps and which is loaded when missing or out of date.
 * The host model is read on the main thread; the location's weather changes on the thread that
 * made it, and changeEvent tells what changed there, a DeltaEvent whose delta is a LocationDelta.
 */
class Location(private val locationManager: LocationManager, val clientName: String) {
    /**
     * Changes are posted back to the thread that made the location, or to the main thread if that
     * has no controller.
     */
    private val thread = Threads.getCurrentController() ?: Threads.getMainController()
    private var id: String? = null
    private var resolvedId: String? = null
    private var weather: LocationWeather? = null
    private var forecastTime = 0L

    @JvmField
    val changeEvent = Signal<Event>()

    /** What the location knows of its days. */
    @JvmField
    val info = Info()

    // The host side, on the main thread.
    private var isFollowing = false
    private var followedInfo: LocationInfo? = null
    private var weatherTask: WeatherLoadTask? = null
    private val onHostChange = EventListener<Event> { readHost(false) }
    private val onInfoChange = EventListener<Event> { readHost(true) }

    fun getId(): String? = id

    fun setId(id: String?) {
        // Set at once for the caller; the host side reads it on the main thread.
        this.id = id
        Threads.getMainController().post {
            // The manager listener is added only once, however often the id is set.
            if (!isFollowing) {
                isFollowing = true
                locationManager.onChange.add(onHostChange)
            }
            readHost(false)
        }
    }

    /** Stops following the host model. */
    fun dispose() {
        Threads.getMainController().post {
            locationManager.onChange.remove(onHostChange)
            followedInfo?.onChange?.remove(onInfoChange)
            weatherTask?.cancel()
        }
    }

    /** The location's info, null while it is unknown. */
    fun getInfo(): LocationInfo? = Location2.get(locationManager.resolveId(id))

    /** Null until the place's forecast is known. */
    fun getWeather(): LocationWeather? = weather

    private fun readHost(infoChanged: Boolean) {
        val id = id ?: return
        val resolved = locationManager.resolveId(id)
        val info = Location2.get(resolved)
        // The listener moves to whichever info the id now resolves to, so only the current one is
        // heard.
        if (info !== followedInfo) {
            followedInfo?.onChange?.remove(onInfoChange)
            followedInfo = info
            info?.onChange?.add(onInfoChange)
        }
        // An unknown or NaN offset is taken as UTC.
        val timeZone = info?.utcOffset()?.takeUnless { it.isNaN() } ?: 0f
        val request = locationManager.createWeatherRequest(id, "forecast")
        val record = WeatherHost.getInstance().findRecord(request, false)
        val valid = record != null && record.state.isValid
        val forecast = if (valid) record!!.forecast.copy() else null
        val time = if (valid) record!!.state.timestamp else 0L
        // Loads only for a resolved place whose record is missing or out of date, and never twice
        // at once.
        if (resolved != null && (record == null || !record.isUpdated()) && weatherTask == null) load(request)
        // Read here on the main thread, applied on the location's thread.
        thread.post { apply(resolved, infoChanged, timeZone, forecast, time) }
    }

    private fun load(request: WeatherRequest) {
        val task = WeatherLoadTask(request)
        weatherTask = task
        task.onFinishSignal.add {
            // A task replaced or cancelled by dispose is ignored.
            if (weatherTask === task) {
                weatherTask = null
                if (task.isSuccess) readHost(false)
            }
        }
        task.start()
    }

    private fun apply(resolved: String?, infoChanged: Boolean, timeZone: Float, forecast: ForecastTable?, time: Long) {
        val delta = LocationDelta()
        // A new place drops the old forecast, so it is never shown for the wrong place.
        if (resolved != resolvedId) {
            resolvedId = resolved
            weather = null
            forecastTime = 0L
            delta.isReset = true
        }
        delta.isChanged = infoChanged
        // A reset or an info change makes the whole location changed.
        delta.all = delta.isReset || infoChanged
        // A new weather is made only when the forecast's timestamp or the time zone differs, so a
        // repeated read changes nothing.
        if (forecast != null && (time != forecastTime || weather?.timeZone != timeZone)) {
            forecastTime = time
            weather = LocationWeather(timeZone, forecast)
            delta.forecast = forecast
        }
        // Nothing is dispatched when nothing changed.
        if (delta.all || delta.forecast != null) changeEvent.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    inner class Info {
        @JvmField
        val dates = Dates()
    }

    inner class Dates {
        /** The start of today at the place, in its local time. */
        fun getTodayDate(): Long = TimeUtils.getDayStart(TimeUtils.getLocalNow(weather?.timeZone ?: 0f))

        /** How many days, from today on, the forecast reaches. */
        fun getForecastDayCount(): Int {
            val weather = weather ?: return 0
            val last = weather.forecast.getIntervals().lastOrNull() ?: return 0
            // One millisecond back, so an interval ending exactly at midnight counts to the day
            // before.
            val lastDay = TimeUtils.toLocalTime(last.end - 1, weather.timeZone)
            // Today counts too: a last day two days ahead gives 3, and one already past gives 0.
            return maxOf(0, TimeUtils.daysBetween(lastDay, getTodayDate()).toInt() + 1)
        }
    }
}
