package app.core.json

import org.json.JSONObject

/**
 * Reads org.json objects; a getter gives its default (or null) when the object or the key is
 * missing.
 */
object JsonUtil {
    /** The object under the key; with create, an empty one is put there when there is none. */
    @JvmStatic
    fun getOrCreateObject(json: JSONObject?, key: String, create: Boolean): JSONObject? {
        if (json == null) return null
        // With create, the new object is put into json, so the caller's object changes.
        return json.optJSONObject(key) ?: if (create) JSONObject().also { json.put(key, it) } else null
    }

    @JvmStatic
    fun getObject(json: JSONObject?, key: String): JSONObject? = json?.optJSONObject(key)

    /**
     * A missing key or an explicit JSON null both give null.
     */
    @JvmStatic
    fun getString(json: JSONObject?, key: String): String? =
        if (json == null || json.isNull(key)) null else json.optString(key)

    /**
     * A missing key or a null value gives the default; so does a value that is not a number.
     */
    @JvmStatic
    fun getFloat(json: JSONObject?, key: String, default: Float): Float =
        if (json == null || json.isNull(key)) default else json.optDouble(key, default.toDouble()).toFloat()
}
