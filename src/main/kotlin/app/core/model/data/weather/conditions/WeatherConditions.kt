/*
 * Holds the current sky as three mutable holders that are filled in place and never swapped.
 * readJson clears and refills them, writeJson puts them back into a kotlinx JSON map, and copyFrom
 * copies another instance's values. The precipitation text fields and rate stay null when unknown.
 */
package app.core.model.data.weather.conditions

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * The sky: clouds, precipitation and thunder. JSON: {"clouds": {"value": "overcast"},
 * "precipitation": {"mode": "rain", "intensity": "light", "rate": 0.5}, "thunder": {"value": true}}.
 */
class WeatherConditions {
    /**
     * The holders are val, so code that keeps a reference to one sees later reads and copies.
     */
    @JvmField
    val clouds = Clouds()

    @JvmField
    val precipitation = Precipitation()

    @JvmField
    val thunder = Thunder()

    /**
     * False while clouds is null.
     */
    fun isOvercast(): Boolean = clouds.value == "overcast"

    fun clear() {
        clouds.value = null
        precipitation.clear()
        thunder.value = false
    }

    /**
     * Copies values, not holders, so the two instances stay independent afterwards.
     */
    fun copyFrom(other: WeatherConditions) {
        clouds.value = other.clouds.value
        precipitation.mode = other.precipitation.mode
        precipitation.intensity = other.precipitation.intensity
        precipitation.rate = other.precipitation.rate
        thunder.value = other.thunder.value
    }

    fun readJson(json: JsonObject?) {
        clear()
        clouds.value = JsonUtil.getString(JsonUtil.getObject(json, "clouds"), "value")
        val p = JsonUtil.getObject(json, "precipitation")
        precipitation.mode = JsonUtil.getString(p, "mode")
        precipitation.intensity = JsonUtil.getString(p, "intensity")
        // A NaN, which is also the fallback passed in, becomes null, so rate reads as unknown
        // rather than as NaN.
        precipitation.rate = JsonUtil.getFloat(p, "rate", Float.NaN).takeUnless { it.isNaN() }
        thunder.value = JsonUtil.getBoolean(JsonUtil.getObject(json, "thunder"), "value", false)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Clouds is left out when null, but thunder is always written, false included.
        clouds.value?.let { map["clouds"] = JsonObject(mapOf("value" to JsonPrimitive(it))) }
        val p = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(p, "mode", precipitation.mode)
        JsonUtil.putString(p, "intensity", precipitation.intensity)
        precipitation.rate?.let { JsonUtil.putFloat(p, "rate", it) }
        // The precipitation object goes in only when something was put into p, so an all-null
        // precipitation writes no key.
        if (p.isNotEmpty()) map["precipitation"] = JsonObject(p)
        map["thunder"] = JsonObject(mapOf("value" to JsonPrimitive(thunder.value)))
    }
}

/** "clear", "partlyCloudy", "mostlyCloudy", "overcast", or null when not known. */
class Clouds {
    var value: String? = null
}

class Thunder {
    var value = false
}

/**
 * mode: "no", "rain", "snow", "hail" (null when not known); intensity: "light", "regular" or
 * "heavy"; rate in mm per hour.
 */
class Precipitation {
    @JvmField
    var mode: String? = null

    @JvmField
    var intensity: String? = null

    @JvmField
    var rate: Float? = null

    fun clear() {
        mode = null
        intensity = null
        rate = null
    }

    /**
     * All three checks are false while mode is null.
     */
    fun isRain(): Boolean = mode == "rain"

    fun isSnow(): Boolean = mode == "snow"

    fun isHail(): Boolean = mode == "hail"
}
