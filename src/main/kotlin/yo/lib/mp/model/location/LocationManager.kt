package yo.lib.mp.model.location

import app.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import weather.model.ProviderSettings
import weather.model.WeatherHost
import weather.model.WeatherRequest
import weather.model.record.WeatherRecord
import yo.lib.model.repository.Options
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.lib.mp.model.location.geo.GeoLocationMonitor

/**
 * The user's locations: the home, "#home" resolving to the geo location while geo location is on
 * (the fixed home otherwise, or while no geo location is known), and the recent cities. Setters
 * only record a change: apply() writes the state to the options under "locationManager" (as
 * invalidate() does) and tells onChange's listeners.
 */
class LocationManager {
    @JvmField
    val onChange = Signal<Event>()

    private val geoLocationInfo = GeoLocationInfo(this)

    /** Follows the device while geo location is on; the host's model sets it. */
    lateinit var geoLocationMonitor: GeoLocationMonitor

    /**
     * Set by the setters and the recents changes. apply() clears it.
     */
    private var changed = false

    var fixedHomeId: String? = null
        set(value) {
            val id = LocationIds.normalize(value)
            // Values are stored normalized, and an equal value records no change, so apply() then
            // does nothing.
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

    private var providerSettings: ProviderSettings? = null

    fun getGeoLocationInfo(): GeoLocationInfo = geoLocationInfo

    fun getGeoLocationId(): String? = geoLocationInfo.getLocationId()

    /**
     * Ids other than "#home" are only normalized. "#home" gives the geo location's id while geo
     * location is on and one is known, else the fixed home, which may be null.
     */
    fun resolveId(id: String?): String? {
        if (id != HOME) return LocationIds.normalize(id)
        if (isGeoLocationEnabled) {
            val geoId = getGeoLocationId()
            if (geoId != null) return geoId
        }
        return fixedHomeId
    }

    /** The city of a district, else the location itself. */
    fun resolveCityId(id: String?): String? = Location2.get(id)?.serverId() ?: LocationIds.normalize(id)

    /** The location whose landscape is the home landscape: the fixed home, else the geo location while geo location is on. */
    fun getHomeInfo(): LocationInfo? = Location2.get(fixedHomeId ?: resolveId(HOME))

    /** Most recent first. */
    fun getRecents(): List<String> = recents

    fun isRecent(id: String): Boolean = recents.contains(LocationIds.normalize(id))

    fun removeRecent(id: String) {
        // Only an actual removal marks a change.
        if (recents.remove(LocationIds.normalize(id))) changed = true
    }

    fun addRecentCity(id: String) {
        val normalized = LocationIds.normalize(id)!!
        // Removing first keeps each id once: adding "3" to ["1", "3"] gives ["3", "1"].
        recents.remove(normalized)
        recents.add(0, normalized)
        // This is marked even when the city was already first.
        changed = true
    }

    /** The weather providers the user chose, made with the home of the time of the first choice. */
    fun getProviderSettings(): ProviderSettings =
        providerSettings ?: ProviderSettings(WeatherHost.getInstance(), resolveId(HOME)).also { providerSettings = it }

    /** The provider the user chose for the request id, for any location; null leaves it to the server. */
    fun getDefaultProviderId(locationId: String?, requestId: String): String? = providerSettings?.getProviderId(requestId)

    /**
     * A request for the weather at the location ("#home" too) as the app resolves it now, with
     * the provider the location's info chose for the request id, else the user's default one.
     */
    fun createWeatherRequest(locationId: String, requestId: String): WeatherRequest {
        val resolvedId = resolveId(locationId)
        // With no home to resolve, resolvedId is null and the request keeps "#home" as its id.
        val request = WeatherRequest(resolvedId ?: locationId, requestId)
        request.resolvedId = resolvedId
        // The default depends on requestId alone. It is null until providerSettings has been made
        // or read.
        request.providerId = Location2.get(resolvedId)?.providerIdFor(requestId) ?: getDefaultProviderId(locationId, requestId)
        // Only "current" requests name a station, the one chosen in the location's info.
        if (requestId == "current") request.stationId = Location2.get(resolvedId)?.stationInfo()?.id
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
        // Nothing is written or dispatched unless something recorded a change.
        if (!changed) return
        // This is cleared before writing and dispatching, so a listener that changes the state and
        // calls apply() again gets its change applied.
        changed = false
        invalidate()
        onChange.dispatch(Event(Event.CHANGE))
    }

    fun invalidate() {
        val options = Options.getWrite()
        val json = JsonUtil.getOrCreateObject(options.json, KEY, true)!!
        // JSONObject.NULL keeps the key with a null value, which readOptions reads back as null
        // through isNull. A Kotlin null would remove the key.
        json.put("homeId", fixedHomeId ?: JSONObject.NULL)
        json.put("geoLocationEnabled", isGeoLocationEnabled)
        json.put("recents", JSONArray(recents))
        val geo = JSONObject()
        geoLocationInfo.writeJson(geo)
        json.put("geo", geo)
        val settings = providerSettings
        // Until settings exist, no "providerSettings" key is written.
        if (settings != null) {
            val map = LinkedHashMap<String, JsonElement>()
            settings.writeProviderIds(map)
            // The kotlinx map is turned into text and parsed again to fit the org.json options.
            json.put("providerSettings", JSONObject(JsonObject(map).toString()))
        }
        options.invalidate()
    }

    fun readOptions() {
        val json = Options.getRead().json.optJSONObject(KEY)
        // Assigning through the setter normalizes the stored id.
        fixedHomeId = if (json == null || json.isNull("homeId")) null else json.getString("homeId")
        // A missing key reads as false.
        isGeoLocationEnabled = json?.optBoolean("geoLocationEnabled") ?: false
        recents.clear()
        val list = json?.optJSONArray("recents")
        // Ids are taken as stored. They were normalized when they were added.
        if (list != null) for (i in 0 until list.length()) recents.add(list.getString(i))
        geoLocationInfo.readJson(json?.optJSONObject("geo"))
        val settings = json?.optJSONObject("providerSettings")?.let { rs.lib.mp.json.JsonUtil.parse(it.toString()).jsonObject }
        // providerSettings is set even when none are stored, so invalidate() writes it from then
        // on.
        providerSettings = ProviderSettings.factory.create(WeatherHost.getInstance(), settings)
        // Reading restores stored state. The setters above marked it changed, and this keeps the
        // next apply() from writing it back.
        changed = false
    }

    companion object {
        /** Logs the background weather checks. */
        @JvmField
        var isDebug = false

        /**
         * This is not a place id. resolveId replaces it.
         */
        const val HOME = "#home"
        private const val KEY = "locationManager"
    }
}
