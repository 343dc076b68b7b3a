/*
 * Computes great-circle distance on a sphere of the Earth's mean radius, in metres.
 */
package rs.lib.mp.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    private const val EARTH_RADIUS_M = 6371008.8

    /** Metres along the earth's surface between two points given in degrees (haversine). */
    @JvmStatic
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // Here a is the squared half-chord; one degree of longitude along the equator gives about
        // 111,195 m.
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }
}
