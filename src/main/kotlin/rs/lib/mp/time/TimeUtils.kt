package rs.lib.mp.time

import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Times in milliseconds since 1970 GMT. 0 stands for a time that is not set.
 */
object TimeUtils {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    /** ISO 8601 in GMT, e.g. "2024-05-01T12:00:00Z"; null for an unset time. */
    @JvmStatic
    fun formatGmt(time: Long): String? = if (isUnset(time)) null else Instant.ofEpochMilli(time).toString()

    /** The time formatGmt writes; an unset time for null or text that is not such a time. */
    @JvmStatic
    fun parseGmt(text: String?): Long {
        if (text == null) return 0L
        return try {
            Instant.parse(text).toEpochMilli()
        } catch (e: DateTimeParseException) {
            0L
        }
    }
}
