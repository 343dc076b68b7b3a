package app.core.landscape.builtin

import app.landscape.seasonal.SeasonalLandscape
import landscape.aerobus.AerobusLandscape
import landscape.station.StationLandscape
import landscape.village.VillageLandscape
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest

/**
 * The ids of the landscapes built into the app, "com.<app>.<name>", with the app's part taken
 * from the landscape MIME type; the airport is "builtin.aerobus".
 */
object NativeLandscapeId {
    /**
     * Example: a MIME type "type/abc" gives the prefix "com.abc.".
     */
    private val PREFIX = "com." + LandscapeInfo.MIME_TYPE.substringAfter('/') + "."

    @JvmField
    val VILLAGE = PREFIX + "village"

    @JvmField
    val VILLAGE2 = PREFIX + "village2"

    @JvmField
    val STATION = PREFIX + "station"

    /**
     * The only id without the prefix.
     */
    @JvmField
    val AEROBUS = "builtin.aerobus"

    @JvmStatic
    val all = listOf(VILLAGE, VILLAGE2, STATION, AEROBUS)

    @JvmStatic
    fun contains(id: String): Boolean = all.contains(id)

    /**
     * A new info of the native landscape id of that kind of entry, with the manifest of its one
     * view (built in, no photo) and its name: its land's size and horizon in vector units; the
     * village, the seasonal village (village2), the station and the airport (aerobus) have their
     * class. Null for an id not native.
     */
    @JvmStatic
    fun createLandscapeInfo(kind: String, id: String): LandscapeInfo? {
        // Ids not in all give null.
        if (!contains(id)) return null
        val manifest = LandscapeManifest()
        val view = manifest.defaultView
        val info = LandscapeInfo(id)
        // Every id in all has a class here, so past the check above this is never null.
        val landscapeClass: Class<out Landscape>? = when (id) {
            VILLAGE -> VillageLandscape::class.java
            VILLAGE2 -> SeasonalLandscape::class.java
            STATION -> StationLandscape::class.java
            AEROBUS -> AerobusLandscape::class.java
            else -> null
        }
        if (landscapeClass != null) {
            view.width = 1000
            // Only the village is 1000x900 with its horizon at 680; the others are 1000x1000 with
            // the horizon at 800.
            view.height = if (id == VILLAGE) 900 else 1000
            view.horizonLevel = if (id == VILLAGE) 680 else 800
            @Suppress("UNCHECKED_CAST")
            info.landscapeClass = landscapeClass as Class<Landscape>
        }
        manifest.name = when (id) {
            VILLAGE -> "Village"
            VILLAGE2 -> "Seasonal Village"
            STATION -> "Station"
            else -> "Airport"
        }
        // Set once the view and the name are filled in.
        info.setManifest(manifest)
        return info
    }
}
