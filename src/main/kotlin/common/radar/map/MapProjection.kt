package common.radar.map

import android.graphics.PointF
import common.radar.map.geo.LatLng
import common.radar.map.geo.ScreenPoint
import common.radar.map.geo.util.ProjectionUtils

/**
 * Part of the map renderer's stand-in (see RadarMap): places points of the earth on the map view
 * by Web Mercator, the camera's target at the view's centre.
 */
class MapProjection(private val map: RadarMap) {

    /** The point in the map view's pixels. */
    fun toScreenLocation(p: LatLng): PointF {
        // Pixels are measured from the camera target's world position, which puts the target at
        // the view's centre. Example: at zoom 0 the world is 256 px wide, so longitude 90 with
        // target 0 in a 400 px wide view gives 192 - 128 + 200 = 264.
        val zoom = map.zoom
        val target = map.cameraTarget
        return PointF(
            (ProjectionUtils.worldX(p.longitude, zoom) - ProjectionUtils.worldX(target.longitude, zoom) + map.width / 2.0).toFloat(),
            (ProjectionUtils.worldY(p.latitude, zoom) - ProjectionUtils.worldY(target.latitude, zoom) + map.height / 2.0).toFloat()
        )
    }

    /** The point of the earth under a point of the map view. */
    fun fromScreenLocation(point: ScreenPoint): LatLng {
        // Longitude is not wrapped, so a point past the world's edge gives a value beyond 180 or
        // -180.
        val zoom = map.zoom
        val target = map.cameraTarget
        return LatLng(
            ProjectionUtils.latitude(ProjectionUtils.worldY(target.latitude, zoom) + point.y - map.height / 2.0, zoom),
            ProjectionUtils.longitude(ProjectionUtils.worldX(target.longitude, zoom) + point.x - map.width / 2.0, zoom)
        )
    }

    /** Where the map view's top left corner is on the screen. */
    fun screenOffset(): IntArray = IntArray(2).also { map.getLocationOnScreen(it) }
}
