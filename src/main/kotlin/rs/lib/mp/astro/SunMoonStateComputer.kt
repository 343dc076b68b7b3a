package rs.lib.mp.astro

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Where the sun stands at a time and place (the low-precision solar formulas of the
 * astronomical almanac, good to a fraction of a degree).
 */
class SunMoonStateComputer {
    private var time = 0L

    /** Time in UTC milliseconds. */
    fun setTime(time: Long) {
        this.time = time
    }

    fun computeSunPosition(location: GeoLocation): SunPosition {
        // days since J2000.0
        val d = time / 86400000.0 - 10957.5
        // g is the mean anomaly and q the mean longitude, in degrees; they are not wrapped to 360,
        // as the trigonometry does not need it.
        val g = Math.toRadians(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val rightAscension = atan2(cos(e) * sin(l), cos(l))
        val declination = asin(sin(e) * sin(l))
        val siderealDegrees = 280.46061837 + 360.98564736629 * d
        // Hour angle is sidereal time plus east longitude, minus the right ascension.
        val hourAngle = Math.toRadians(siderealDegrees + location.longitude) - rightAscension
        val lat = Math.toRadians(location.latitude)
        // Geometric altitude; no atmospheric refraction is added.
        val elevation = asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(hourAngle))
        return SunPosition(Math.toDegrees(elevation))
    }

    /** Elevation above the horizon in degrees. */
    class SunPosition(val elevation: Double)
}
