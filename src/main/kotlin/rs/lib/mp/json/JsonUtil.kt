package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reads and writes the values of JSON objects. A getter gives its default (or null) when the
 * object, the key or a value of the right kind is missing. The put functions fill the map that a
 * JsonObject is then made of.
 */
object JsonUtil {
    /**
     * Only toPrettyJson uses it; parsing uses the default Json.
     */
    private val pretty = Json { prettyPrint = true }

    /** Throws kotlinx.serialization.SerializationException when the text is not JSON. */
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Compact text, without indentation.
     */
    @JvmStatic
    fun toJsonString(json: JsonElement): String = json.toString()

    @JvmStatic
    fun toPrettyJson(json: JsonElement): String = pretty.encodeToString(JsonElement.serializer(), json)

    /**
     * Null when the value is a JSON null, an array or a primitive.
     */
    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = (json as? JsonObject)?.get(key) as? JsonObject

    /** The element at a path of keys joined by "/", e.g. "weather/updateTime". */
    @JvmStatic
    fun getElementByPath(json: JsonObject, path: String): JsonElement? =
        path.split("/").fold(json as JsonElement?) { element, key -> (element as? JsonObject)?.get(key) }

    /**
     * Null for a JSON null; numbers and booleans come back as their text.
     */
    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = primitive(json, key)?.contentOrNull

    /**
     * Text that is not a boolean, such as "yes", gives the default.
     */
    @JvmStatic
    fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean =
        primitive(json, key)?.booleanOrNull ?: default

    /**
     * A number with a fraction or outside Int range gives the default; "3.5", for example.
     */
    @JvmStatic
    fun getInt(json: JsonElement?, key: String, default: Int): Int = primitive(json, key)?.intOrNull ?: default

    @JvmStatic
    fun getLong(json: JsonElement?, key: String, default: Long): Long = primitive(json, key)?.longOrNull ?: default

    @JvmStatic
    fun getFloat(json: JsonElement?, key: String, default: Float): Float =
        primitive(json, key)?.floatOrNull ?: default

    /** A null value takes the key out. */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        // Removing on null keeps the key absent, so getString gives null for it.
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    /** A value equal to the default is left out, as the getter gives it back anyway. */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        // Example: with default true, true removes the key and false stores false.
        if (value == default) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = putNumber(map, key, value)

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = putNumber(map, key, value)

    @JvmStatic
    fun putNumber(map: MutableMap<String, JsonElement>, key: String, value: Number) {
        // Numbers are always written, zero included.
        map[key] = JsonPrimitive(value)
    }

    /** A null value takes the key out. */
    @JvmStatic
    fun putElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        // Removing on null keeps the key absent, so getObject gives null for it.
        if (value == null) map.remove(key) else map[key] = value
    }

    /**
     * Null for a missing key, for json that is not an object, or when the value is an object or
     * array.
     */
    private fun primitive(json: JsonElement?, key: String): JsonPrimitive? =
        (json as? JsonObject)?.get(key) as? JsonPrimitive
}
