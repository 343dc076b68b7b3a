package yo.lib.mp.model.location

import rs.lib.mp.time.TimeUtils

/**
 * Easter Sunday of a year: the Gregorian date in a regular zone, the Orthodox one (Julian
 * computus, moved to the Gregorian calendar) in the others.
 */
object HolidayCalendar {
    @JvmStatic
    fun computeDate(year: Int, regularZone: Boolean): Long {
        if (regularZone) {
            val a = year % 19
            val b = year / 100
            val c = year % 100
            val f = (b + 8) / 25
            val g = (b - f + 1) / 3
            val h = (19 * a + b - b / 4 - g + 15) % 30
            val l = (32 + 2 * (b % 4) + 2 * (c / 4) - h - c % 4) % 7
            val m = (a + 11 * h + 22 * l) / 451
            val n = h + l - 7 * m + 114
            // n / 31 is the month, 3 or 4, and n % 31 + 1 its day.
            return TimeUtils.timeOf(year, n / 31, n % 31 + 1)
        }
        // The Julian computus; its date is still Julian here.
        val d = (19 * (year % 19) + 15) % 30
        val e = (2 * (year % 4) + 4 * (year % 7) - d + 34) % 7
        val n = d + e + 114
        // Days between the two calendars: year / 100 = 19 gives 19 - 4 - 2 = 13, and year / 100 =
        // 20 gives 20 - 5 - 2 = 13.
        val julianToGregorianDays = year / 100 - year / 400 - 2
        return TimeUtils.timeOf(year, n / 31, n % 31 + 1) + julianToGregorianDays * 86400000L
    }
}
