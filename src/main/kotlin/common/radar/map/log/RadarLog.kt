package common.radar.map.log

import app.core.Log

/** The radar's log: info while enabled, debug lines (printf style) while debug is enabled too. */
object RadarLog {
    @JvmField
    var enabled = false

    @JvmField
    var debugEnabled = false

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        // Arguments are formatted only when debug logging is on, so disabled calls build no
        // string.
        if (enabled && debugEnabled) Log.debug(tag, String.format(format, *args))
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        if (enabled) Log.info("$tag: $message")
    }
}
