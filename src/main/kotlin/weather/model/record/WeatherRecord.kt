package weather.model.record

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.time.TimeUtils
import weather.model.WeatherRecord as LoadState
import weather.model.WeatherRequest
import weather.model.WeatherSnapshot
import yo.lib.mp.model.location.weather.ForecastTable

/**
 * The weather last loaded for a location and request: the current weather or the forecast, with
 * the state of the load (valid, expired, when, error).
 */
class WeatherRecord(val locationId: String, val requestId: String) {

    fun interface Callback {
        fun onResult(record: WeatherRecord?)
    }

    var resolvedId: String? = null
        private set

    @JvmField
    val state = LoadState()

    /** For "current". */
    @JvmField
    val weather = WeatherSnapshot()

    /** For "forecast". */
    @JvmField
    val forecast = ForecastTable()

    /** Valid weather loaded less than its expiration age ago. */
    fun isUpdated(): Boolean {
        // Once past its age, the record is marked expired and stays so until onLoad clears the
        // flag.
        if (TimeUtils.now() > state.timestamp + expirationAgeMs()) state.isExpired = true
        return state.isValid && !state.isExpired
    }

    /** Takes a weather server answer for the request. */
    fun onLoad(request: WeatherRequest, json: JsonObject) {
        val weatherJson = JsonUtil.getObject(json, "weather")
        // A record holds one kind: "forecast" fills the table, and any other id fills the
        // snapshot.
        if (requestId == "forecast") forecast.readJson(weatherJson) else weather.readJson(weatherJson)
        // The resolved id comes from the request, not from the answer.
        resolvedId = request.resolvedId
        state.providerId = request.providerId
        state.isValid = true
        state.isExpired = false
        state.error = null
        // The age counts from when the answer was taken.
        state.timestamp = TimeUtils.now()
    }

    /**
     * Forecast: 1 hour (3600000 ms). Current weather: 15 minutes (900000 ms).
     */
    private fun expirationAgeMs(): Long = if (requestId == "forecast") 3600000L else 900000L

    override fun toString(): String = "WeatherRecord(locationId=$locationId, requestId=$requestId, valid=${state.isValid}, expired=${state.isExpired})"
}
