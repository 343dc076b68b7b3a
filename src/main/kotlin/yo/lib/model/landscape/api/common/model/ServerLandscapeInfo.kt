package yo.lib.model.landscape.api.common.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * The landscape server's record of a landscape, as a location's landscape list and a landscape's
 * info keep it: {"landscapeId": short id}.
 */
class ServerLandscapeInfo(val landscapeId: String?) {

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "landscapeId", landscapeId)
        return JsonObject(map)
    }

    /**
     * The JSON string of the single landscapeId field.
     */
    fun toJsonString(): String? = JsonUtil.toJsonString(toJson())

    companion object {
        @JvmStatic
        fun fromJson(json: JsonElement?): ServerLandscapeInfo? =
            if (json is JsonObject) ServerLandscapeInfo(JsonUtil.getString(json, "landscapeId")) else null

        /** Null for a null or empty string. */
        @JvmStatic
        fun fromJsonStringOrNull(s: String?): ServerLandscapeInfo? =
            if (s.isNullOrEmpty()) null else fromJson(JsonUtil.parse(s))
    }
}
