package rs.lib.mp.time

import java.time.Instant
import java.time.format.DateTimeParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Time helpers on UTC milliseconds. Months run 1..12, days of the week 1 (Sunday)..7 (Saturday).
 * 0 stands for no time.
 */
object TimeUtils {
    private const val DAY_MS = 86400000L

    /** For listeners to a debug clock; this build has none, so it never fires. */
    @JvmField
    val debugChangeEvent = Signal<Event>()

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    /**
     * 0 means no time, so the moment 1970-01-01T00:00Z itself cannot stand as a time.
     */
    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    /** ISO 8601 in GMT, e.g. "2024-05-01T12:00:00Z"; null for no time. */
    @JvmStatic
    fun formatGmt(time: Long): String? = if (isUnset(time)) null else Instant.ofEpochMilli(time).toString()

    /** The time formatGmt writes; no time for null or text that is not such a time. */
    @JvmStatic
    fun parseGmt(text: String?): Long {
        if (text == null) return 0L
        return try {
            // Reads the ISO form formatGmt writes; text that does not parse gives 0, the same as
            // no time.
            Instant.parse(text).toEpochMilli()
        } catch (e: DateTimeParseException) {
            0L
        }
    }

    @JvmStatic
    fun timeOf(year: Int, month: Int, day: Int): Long {
        // Starts from time 0, so the result is midnight UTC; e.g. timeOf(2024, 5, 1) is the start
        // of 1 May.
        val c = calendar(0)
        // Calendar months start at 0, hence month - 1.
        c.set(year, month - 1, day)
        return c.timeInMillis
    }

    @JvmStatic
    fun getYear(time: Long): Int = calendar(time).get(Calendar.YEAR)

    /**
     * Calendar's months run 0..11, hence + 1.
     */
    @JvmStatic
    fun getMonth(time: Long): Int = calendar(time).get(Calendar.MONTH) + 1

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = calendar(time).get(Calendar.DAY_OF_MONTH)

    @JvmStatic
    fun getDayOfWeek(time: Long): Int = calendar(time).get(Calendar.DAY_OF_WEEK)

    /** Days since 1970-01-01. */
    @JvmStatic
    fun getDayNumber(time: Long): Long = Math.floorDiv(time, DAY_MS)

    /** A GMT time as the database keeps it, "yyyy-MM-dd HH:mm:ss", in milliseconds. */
    @JvmStatic
    fun toTimeMs(gmt: String): Long {
        // A new format on each call, as one SimpleDateFormat must not be shared across threads.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // Text not in this form throws ParseException rather than giving null.
        return format.parse(gmt)!!.time
    }

    /** A GMT time as "yyyy-MM-dd HH:mm:ss", the form toTimeMs reads. */
    @JvmStatic
    fun formatTime(time: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(time)
    }

    /**
     * Truncated toward zero, and a NaN offset gives 0; e.g. 5.5 hours gives 19800000 ms.
     */
    @JvmStatic
    fun hoursToMillis(hours: Float): Long = (hours * 3600000.0).toLong()

    /** The UTC time as a local clock reads it at that UTC offset (hours); a NaN offset counts as UTC. */
    @JvmStatic
    fun toLocalTime(time: Long, utcOffset: Float): Long = if (utcOffset.isNaN()) time else time + hoursToMillis(utcOffset)

    /** Now as a local clock reads it at that UTC offset (hours). */
    @JvmStatic
    fun getLocalNow(utcOffset: Float): Long = toLocalTime(now(), utcOffset)

    /**
     * The same as hoursToMillis, so a NaN offset also gives 0 here.
     */
    @JvmStatic
    fun getOffsetMillis(utcOffset: Float): Long = hoursToMillis(utcOffset)

    /** The start of the time's day. */
    @JvmStatic
    fun getDayStart(time: Long): Long = getDayNumber(time) * DAY_MS

    /** The hours since the start of the time's day, e.g. 13.5 at 13:30. */
    @JvmStatic
    fun getHours(time: Long): Float = (time - getDayStart(time)) / 3600000f

    /** How many days a's date is after b's (negative when before). */
    @JvmStatic
    fun daysBetween(a: Long, b: Long): Long = getDayNumber(a) - getDayNumber(b)

    /**
     * Always UTC, so dates are read from the time as given; pass a local time to get local dates.
     */
    private fun calendar(time: Long): Calendar {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.timeInMillis = time
        return c
    }
}
