package rs.lib.mp.time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Writes the time of day of local times: "13:00" on a 24-hour clock, "1 pm" on a 12-hour one.
 */
class TimeFormat(private val is24: Boolean) {
    private val format = SimpleDateFormat(if (is24) "H:mm" else "h a", Locale.US).also {
        // Local times are GMT milliseconds shifted by the offset, so formatting them as UTC writes
        // the local clock.
        it.timeZone = TimeZone.getTimeZone("UTC")
    }

    fun is24Hour(): Boolean = is24

    /**
     * Lowercased so the 12-hour marker reads "am" or "pm".
     */
    fun format(time: Long): String = format.format(time).lowercase(Locale.US)
}
