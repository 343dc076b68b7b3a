package app.core.landscape.builtin

import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * The ids of the landscapes built into the app, "com.<app>.<name>", with the app's part taken
 * from the landscape MIME type.
 */
object NativeLandscapeId {
    private val PREFIX = "com." + LandscapeInfo.MIME_TYPE.substringAfter('/') + "."

    @JvmField
    val VILLAGE = PREFIX + "village"

    @JvmField
    val VILLAGE2 = PREFIX + "village2"

    @JvmField
    val STATION = PREFIX + "station"

    @JvmStatic
    val all = listOf(VILLAGE, VILLAGE2, STATION)

    @JvmStatic
    fun contains(id: String): Boolean = all.contains(id)

    /** A new info of the native landscape id of that kind of entry; null for an id not native. */
    @JvmStatic
    fun createLandscapeInfo(kind: String, id: String): LandscapeInfo? = if (contains(id)) LandscapeInfo(id) else null
}
