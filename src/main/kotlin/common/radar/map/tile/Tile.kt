package common.radar.map.tile

import android.graphics.Bitmap
import common.radar.map.geo.LatLngBounds
import common.radar.map.geo.util.ProjectionUtils
import common.radar.map.tile.state.TileState

/** One time step of the radar; the server's newest is live. */
class RadarFrame(val id: String, val time: Long, @JvmField var live: Boolean)

/** The image of one frame at one map tile (zoom, x, y). */
class Tile(val frame: RadarFrame, val zoom: Int, val x: Int, val y: Int) {
    /**
     * Computed once, since a tile's zoom, x and y never change.
     */
    val bounds: LatLngBounds = ProjectionUtils.tileBounds(zoom, x, y)

    var state = TileState.STATE_NONE

    var bitmap: Bitmap? = null

    val key: String
        get() = key(frame, zoom, x, y)

    override fun toString(): String = "Tile(${frame.id}/$zoom/$x/$y, $state)"

    companion object {
        /**
         * Tiles with equal keys count as the same tile in the controller's map and the
         * repository's image cache.
         */
        fun key(frame: RadarFrame, zoom: Int, x: Int, y: Int) = "${frame.id}/$zoom/$x/$y"
    }
}

/** How a tile layer of the overlay shows: its opacity. */
class OverlayConfig(val alpha: Float)
