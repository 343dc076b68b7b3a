package common.radar.map.geo

/** A point on the earth, in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** The area between two corners. */
data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /**
     * Both ends are inclusive. Bounds whose west longitude is above the east one contain nothing.
     */
    fun contains(p: LatLng): Boolean = p.latitude in southwest.latitude..northeast.latitude &&
            p.longitude in southwest.longitude..northeast.longitude
}

/** A marker drawn from a drawable resource, its point `anchor` of its height down. */
class MarkerOptions(val iconRes: Int, val position: LatLng, val anchor: Float)

/** A point on the map view, in pixels. */
data class ScreenPoint(val x: Int, val y: Int)
