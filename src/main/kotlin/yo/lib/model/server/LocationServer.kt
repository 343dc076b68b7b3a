package yo.lib.model.server

import app.core.model.data.server.RequestDefaults
import yo.lib.mp.model.location.LocationInfoRequest
import java.net.URLEncoder

/**
 * The addresses of the location server's requests: search by text, and location info by id or
 * by latitude and longitude (the nearest place).
 */
class LocationServer private constructor() {

    /** Null when there is no server or nothing to search for. */
    fun composeLocationSearchUrl(serverUrl: String?, query: String?, language: String?, limit: Int, mode: String): String? {
        // No server or a blank query means no request.
        if (serverUrl == null || query.isNullOrBlank()) return null
        // The query is trimmed, then form-encoded: "New York" becomes "New+York".
        var url = "$serverUrl/search?q=${encode(query.trim())}&limit=$limit&mode=${encode(mode)}"
        if (language != null) url += "&lang=${encode(language)}"
        return url
    }

    fun composeLocationInfoUrl(request: LocationInfoRequest): String {
        val serverUrl = RequestDefaults.locationServerUrl
        val id = request.locationId
        // An id wins over coordinates.
        if (id != null) return "$serverUrl/info?id=${encode(id)}"
        // Coordinates go in as their plain number text.
        return "$serverUrl/info?lat=${request.latitude}&lon=${request.longitude}"
    }

    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    companion object {
        private val instance = LocationServer()

        @JvmStatic
        fun geti(): LocationServer = instance
    }
}
