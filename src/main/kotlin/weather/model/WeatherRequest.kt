package weather.model

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * What to ask the weather server for: the weather of requestId ("current" or "forecast") at
 * locationId, the id the server knows. resolvedId is the location's id as the app resolved it,
 * null while it is not known. A request that follows a location tells onChange when it changes.
 */
class WeatherRequest(var locationId: String, val requestId: String) {
    /**
     * Fires when locationId changes, for a request that follows a location.
     */
    @JvmField
    val onChange = Signal<Event>()

    /**
     * WeatherHost.Tasks matches on it when both requests have it.
     */
    var resolvedId: String? = null

    /** null leaves the provider to the server. */
    var providerId: String? = null

    var stationId: String? = null

    /** The user asked for this load. */
    @JvmField
    var manual = false

    /** Asked by a background job. */
    @JvmField
    var background = false

    /** Which part of the app asks, sent to the server. */
    @JvmField
    var clientItem: String? = null

    /** Milliseconds to wait before the download starts. */
    @JvmField
    var downloadDelay = 0L

    /** More URL parameters. */
    @JvmField
    val params = HashMap<String, String>()

    var isForceUpdate = false

    var isNoCache = false

    /**
     * Only the ids appear; the params and flags are left out.
     */
    override fun toString(): String = "WeatherRequest(locationId=$locationId, requestId=$requestId, resolvedId=$resolvedId)"

    companion object {
        /**
         * The known requestId values. WeatherRecord treats any id but "forecast" as current.
         */
        @JvmField
        val requestIds = setOf("current", "forecast")
    }
}
