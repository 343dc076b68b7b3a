package weather.model

import app.core.model.data.weather.conditions.WeatherConditions
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil
import weather.model.data.number.TemperatureNumber

/**
 * The weather at one time: temperature, sky conditions and wind. JSON: {"temperature": {"value":
 * 12.5}, "wind": {"speed": {"value": 4.2}}} plus the conditions' keys (WeatherConditions).
 */
class WeatherSnapshot {
    @JvmField
    val temperature = TemperatureNumber()

    /**
     * sky names this same object, so a change through either name shows in both.
     */
    @JvmField
    val conditions = WeatherConditions()

    /** The conditions, as the landscape code names them. */
    @JvmField
    val sky = conditions

    @JvmField
    val wind = Wind()

    fun reset() {
        temperature.set(Float.NaN)
        conditions.clear()
        wind.speed.value = Float.NaN
    }

    fun copyFrom(other: WeatherSnapshot) {
        // Temperature and wind speed are copied as numbers, so later changes to other don't reach
        // this one.
        temperature.set(other.temperature)
        conditions.copyFrom(other.conditions)
        wind.speed.value = other.wind.speed.value
    }

    fun readJson(json: JsonObject?) {
        // reset comes first, so a key the JSON lacks never keeps an old value.
        reset()
        // Float.NaN is passed as the default for a missing value.
        temperature.set(JsonUtil.getFloat(JsonUtil.getObject(json, "temperature"), "value", Float.NaN))
        conditions.readJson(json)
        wind.speed.value = JsonUtil.getFloat(JsonUtil.getObject(JsonUtil.getObject(json, "wind"), "speed"), "value", Float.NaN)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val t = temperature.get()
        // NaN values are left out, so writing then reading keeps them NaN.
        if (!t.isNaN()) map["temperature"] = JsonObject(mapOf("value" to JsonPrimitive(t)))
        conditions.writeJson(map)
        val speed = wind.speed.value
        // E.g. speed 4.2 writes {"wind": {"speed": {"value": 4.2}}}.
        if (!speed.isNaN()) map["wind"] = JsonObject(mapOf("speed" to JsonObject(mapOf("value" to JsonPrimitive(speed)))))
    }
}

/** The wind; its speed in metres per second, NaN when not known. */
class Wind {
    @JvmField
    val speed = WindSpeed()
}

class WindSpeed {
    /**
     * NaN until set; reset and readJson put NaN back when the value is missing.
     */
    var value = Float.NaN
}
