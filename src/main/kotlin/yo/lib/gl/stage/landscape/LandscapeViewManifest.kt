package yo.lib.gl.stage.landscape

import org.json.JSONObject
import rs.lib.mp.Range

/**
 * One view of a landscape as its manifest describes it: the default view, which has no id, or
 * another one such as "night". The photo size in pixels, the horizon's level from the top, the
 * range of levels the sky may take and the depth of the scene; whether the sky is drawn behind
 * the photo, how the view's parallax turns (null when it has none), and its entrance mode (0: it
 * fades in after a pause).
 */
class LandscapeViewManifest(val id: String?) {
    var width = 0
    var height = 0
    var horizonLevel = 0
    var skyLevelRange: Range? = null
    val depthInfo = DepthInfo()
    var wantSky = true
    var parallaxInfo: ParallaxInfo? = null

    @JvmField
    var entranceMode = 0

    override fun toString(): String =
        "id=$id, size=${width}x$height, horizonLevel=$horizonLevel" +
            (skyLevelRange?.let { ", skyLevelRange=${it.start}..${it.end}" } ?: "")

    companion object {
        /**
         * Keys: id, width, height, horizonLevel, skyLevelRange [start, end], depth {…}, wantSky,
         * parallax {"speedRps": …}, entranceMode.
         */
        fun readJson(json: JSONObject): LandscapeViewManifest {
            val view = LandscapeViewManifest(if (json.has("id")) json.getString("id") else null)
            view.width = json.getInt("width")
            view.height = json.getInt("height")
            view.horizonLevel = json.getInt("horizonLevel")
            json.optJSONArray("skyLevelRange")?.let {
                view.skyLevelRange = Range(it.getDouble(0).toFloat(), it.getDouble(1).toFloat())
            }
            json.optJSONObject("depth")?.let { view.depthInfo.readJson(it) }
            view.wantSky = json.optBoolean("wantSky", true)
            json.optJSONObject("parallax")?.let { view.parallaxInfo = ParallaxInfo(it.optDouble("speedRps", ParallaxInfo.SPEED_RPS.toDouble()).toFloat()) }
            view.entranceMode = json.optInt("entranceMode", 0)
            return view
        }
    }
}
