package yo.wallpaper.model

import org.json.JSONObject
import yo.lib.model.repository.Options

/**
 * The wallpaper's options, under "wallpaper" in the app's options: the landscape it shows (none:
 * its location's own), whether it animates, how much it is dimmed (0..1) and its display mode.
 */
object WallpaperOptions {
    private val json: JSONObject?
        get() = Options.getRead().json.optJSONObject("wallpaper")

    /**
     * A JSON null and a missing key both give null, since isNull is true for either.
     */
    fun getLandscapeId(): String? = json?.let { if (it.isNull("landscapeId")) null else it.getString("landscapeId") }

    fun isAnimated(): Boolean = json?.optBoolean("animated", true) ?: true

    fun getDimming(): Float = json?.optDouble("dimming", 0.0)?.toFloat() ?: 0f

    fun getMode(): Int = json?.optInt("mode") ?: 0
}
