package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The weather station chosen for a location, kept as the JSON it was read from.
 */
class StationInfo private constructor(private val json: JsonObject) {
    /** The station's id, as the weather server names it. */
    val id: String?
        get() = rs.lib.mp.json.JsonUtil.getString(json, "id")

    /**
     * The copy shares the JSON object. A kotlinx JsonObject cannot be changed, so neither side can
     * alter the other.
     */
    fun copy(): StationInfo = StationInfo(json)

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // The fields are written back as read, unknown ones included.
        map.putAll(json)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject?): StationInfo? = if (json == null) null else StationInfo(json)
    }
}
