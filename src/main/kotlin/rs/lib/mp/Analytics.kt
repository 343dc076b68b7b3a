package rs.lib.mp

import app.core.Log

/**
 * Records app events with their parameters; here they go to the log.
 */
object Analytics {
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String?>) {
        // The params print as the map's string form, with null values as null.
        Log.info("event $name $params")
    }
}
