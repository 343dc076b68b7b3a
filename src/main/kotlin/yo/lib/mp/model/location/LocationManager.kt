package yo.lib.mp.model.location

import app.core.json.JsonUtil
import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import weather.model.WeatherHost
import weather.model.WeatherRequest
import weather.model.record.WeatherRecord
import yo.lib.model.repository.Options
import yo.lib.mp.model.location.geo.GeoLocationInfo

/**
 * The user's locations: the home, "#home" resolving to the geo location while geo location is on
 * (the fixed home otherwise, or while no geo location is known), and the recent cities. Setters
 * only record a change: apply() tells onChange's listeners, invalidate() writes the state to the
 * options under "locationManager".
 */
class LocationManager {
    @JvmField
    val onChange = Signal<Event>()

    private val geoLocationInfo = GeoLocationInfo(this)

    private var changed = false

    var fixedHomeId: String? = null
        set(value) {
            val id = LocationIds.normalize(value)
            if (field == id) return
            field = id
            changed = true
        }

    var isGeoLocationEnabled = false
        set(value) {
            if (field == value) return
            field = value
            changed = true
        }

    private val recents = ArrayList<String>()

    fun getGeoLocationInfo(): GeoLocationInfo = geoLocationInfo

    fun getGeoLocationId(): String? = geoLocationInfo.getLocationId()

    fun resolveId(id: String?): String? {
        if (id != HOME) return LocationIds.normalize(id)
        if (isGeoLocationEnabled) {
            val geoId = getGeoLocationId()
            if (geoId != null) return geoId
        }
        return fixedHomeId
    }

    /** The fixed home: the location whose landscape is the home landscape. */
    fun getHomeInfo(): LocationInfo? = Location2.get(fixedHomeId)

    /** Most recent first. */
    fun getRecents(): List<String> = recents

    fun addRecentCity(id: String) {
        val normalized = LocationIds.normalize(id)!!
        recents.remove(normalized)
        recents.add(0, normalized)
        changed = true
    }

    /**
     * A request for the weather at the location ("#home" too) as the app resolves it now, with
     * the provider the location's info chose for the request id.
     */
    fun createWeatherRequest(locationId: String, requestId: String): WeatherRequest {
        val resolvedId = resolveId(locationId)
        val request = WeatherRequest(resolvedId ?: locationId, requestId)
        request.resolvedId = resolvedId
        request.providerId = Location2.get(resolvedId)?.providerIdFor(requestId)
        return request
    }

    /**
     * Hands callback the record of the home's weather for the request id, made when create and
     * there is none yet, null otherwise; the caller tests whether it is updated.
     */
    fun findUpdatedWeather(create: Boolean, requestId: String, callback: WeatherRecord.Callback) {
        callback.onResult(WeatherHost.getInstance().findRecord(createWeatherRequest(HOME, requestId), create))
    }

    fun apply() {
        if (!changed) return
        changed = false
        onChange.dispatch(Event(Event.CHANGE))
    }

    fun invalidate() {
        val options = Options.getWrite()
        val json = JsonUtil.getOrCreateObject(options.json, KEY, true)!!
        json.put("homeId", fixedHomeId ?: JSONObject.NULL)
        json.put("geoLocationEnabled", isGeoLocationEnabled)
        json.put("recents", JSONArray(recents))
        val geo = JSONObject()
        geoLocationInfo.writeJson(geo)
        json.put("geo", geo)
        options.invalidate()
    }

    fun readOptions() {
        val json = Options.getRead().json.optJSONObject(KEY)
        fixedHomeId = if (json == null || json.isNull("homeId")) null else json.getString("homeId")
        isGeoLocationEnabled = json?.optBoolean("geoLocationEnabled") ?: false
        recents.clear()
        val list = json?.optJSONArray("recents")
        if (list != null) for (i in 0 until list.length()) recents.add(list.getString(i))
        geoLocationInfo.readJson(json?.optJSONObject("geo"))
        changed = false
    }

    companion object {
        const val HOME = "#home"
        private const val KEY = "locationManager"
    }
}
