package yo.lib.gl.stage.landscape

import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream

/**
 * A landscape's manifest, the landscape.ywlj JSON: its version and its views, the first of which
 * is the default view. Example: {"version": 2, "views": [{"id": "day", "width": 640, …}]}.
 */
class LandscapeManifest {
    var version = 1
    val views = ArrayList<LandscapeViewManifest>()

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
            val views = json.getJSONArray("views")
            for (i in 0 until views.length()) {
                manifest.views.add(LandscapeViewManifest.readJson(views.getJSONObject(i)))
            }
            if (manifest.views.isEmpty()) throw JSONException("No views in the manifest")
            return manifest
        }
    }
}
