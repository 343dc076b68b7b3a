package common.radar.map.geo.util

import android.graphics.RectF
import common.radar.map.MapProjection
import common.radar.map.geo.LatLng
import common.radar.map.geo.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * Web Mercator math: the world at zoom z is a square of TILE_SIZE * 2^z pixels, cut into tiles
 * numbered x from the west and y from the north.
 */
object ProjectionUtils {
    const val TILE_SIZE = 256

    /**
     * Zoom 0 gives 256 px, zoom 3 gives 2048.
     */
    fun worldSize(zoom: Int): Double = TILE_SIZE * Math.pow(2.0, zoom.toDouble())

    /**
     * Longitude -180 maps to 0, and 180 to the world's full size.
     */
    fun worldX(longitude: Double, zoom: Int): Double = (longitude + 180) / 360 * worldSize(zoom)

    fun worldY(latitude: Double, zoom: Int): Double {
        // Clamped to the latitude where the world is square; at the poles tan would be infinite.
        val phi = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
        // Latitude 0 gives half the world size, for example 128 at zoom 0; north gives smaller y.
        return (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2 * worldSize(zoom)
    }

    fun longitude(worldX: Double, zoom: Int): Double = worldX / worldSize(zoom) * 360 - 180

    /**
     * This inverse is unclamped: y outside 0..worldSize gives latitudes past 85 degrees.
     */
    fun latitude(worldY: Double, zoom: Int): Double =
        Math.toDegrees(2 * atan(exp(PI * (1 - 2 * worldY / worldSize(zoom)))) - PI / 2)

    /**
     * Tile y grows southward, so the south edge is at (y + 1) * 256. At zoom 1, tile (0, 0) spans
     * longitude -180 to 0 and latitude 0 to about 85.05.
     */
    fun tileBounds(zoom: Int, x: Int, y: Int): LatLngBounds = LatLngBounds(
        LatLng(latitude((y + 1.0) * TILE_SIZE, zoom), longitude(x.toDouble() * TILE_SIZE, zoom)),
        LatLng(latitude(y.toDouble() * TILE_SIZE, zoom), longitude((x + 1.0) * TILE_SIZE, zoom))
    )

    /** The bounds on the screen, in the screen's pixels (as MotionEvent's raw coordinates). */
    @JvmStatic
    fun toScreenRect(projection: MapProjection, bounds: LatLngBounds): RectF {
        // View pixels plus the view's position on the screen give screen pixels.
        val offset = projection.screenOffset()
        val nw = projection.toScreenLocation(LatLng(bounds.northeast.latitude, bounds.southwest.longitude))
        val se = projection.toScreenLocation(LatLng(bounds.southwest.latitude, bounds.northeast.longitude))
        return RectF(nw.x + offset[0], nw.y + offset[1], se.x + offset[0], se.y + offset[1])
    }
}
