package common.radar.map

import android.app.Activity

/** Makes the radar screen's map (the map renderer's stand-in, see RadarMap). */
class MapFactory {
    /**
     * Each call makes a new view, which is not shown until createMapFragment adds it.
     */
    fun createMap(activity: Activity): RadarMap = RadarMap(activity)
}
