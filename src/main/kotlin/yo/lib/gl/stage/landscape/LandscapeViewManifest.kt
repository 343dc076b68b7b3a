package yo.lib.gl.stage.landscape

import org.json.JSONObject
import rs.lib.mp.Range

/**
 * One view of a landscape (e.g. "day" or "night") as its manifest describes it: the photo size
 * in pixels, the horizon's level from the top, the range of levels the sky may take and the
 * depth of the scene.
 */
class LandscapeViewManifest(val id: String) {
    var width = 0
    var height = 0
    var horizonLevel = 0
    var skyLevelRange: Range? = null
    val depthInfo = DepthInfo()

    override fun toString(): String =
        "id=$id, size=${width}x$height, horizonLevel=$horizonLevel" +
            (skyLevelRange?.let { ", skyLevelRange=${it.start}..${it.end}" } ?: "")

    companion object {
        /** Keys: id, width, height, horizonLevel, skyLevelRange [start, end], depth {…}. */
        fun readJson(json: JSONObject): LandscapeViewManifest {
            val view = LandscapeViewManifest(json.getString("id"))
            view.width = json.getInt("width")
            view.height = json.getInt("height")
            view.horizonLevel = json.getInt("horizonLevel")
            json.optJSONArray("skyLevelRange")?.let {
                view.skyLevelRange = Range(it.getDouble(0).toFloat(), it.getDouble(1).toFloat())
            }
            json.optJSONObject("depth")?.let { view.depthInfo.readJson(it) }
            return view
        }
    }
}
