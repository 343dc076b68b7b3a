package yo.lib.gl.stage.landscape

import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream

/**
 * A landscape's manifest, the landscape.ywlj JSON: its version, name and views, the first of
 * which is the default view. Example: {"version": 2, "views": [{"width": 640, …}, {"id": "night",
 * …}]}. A new manifest has an empty default view.
 */
class LandscapeManifest {
    var version = 1
    var name: String? = null
    val views = arrayListOf(LandscapeViewManifest(null))

    val defaultView: LandscapeViewManifest
        get() = views[0]

    override fun toString(): String = "version=$version\n" + views.joinToString("\n")

    companion object {
        /** Reads the stream to its end; a manifest without views is not a manifest. */
        @JvmStatic
        @Throws(JSONException::class)
        fun loadJson(stream: InputStream): LandscapeManifest {
            val json = JSONObject(stream.bufferedReader().readText())
            val manifest = LandscapeManifest()
            manifest.version = json.optInt("version", 1)
            manifest.name = if (json.has("name")) json.getString("name") else null
            manifest.views.clear()
            val views = json.getJSONArray("views")
            for (i in 0 until views.length()) {
                manifest.views.add(LandscapeViewManifest.readJson(views.getJSONObject(i)))
            }
            if (manifest.views.isEmpty()) throw JSONException("No views in the manifest")
            return manifest
        }
    }
}
