package weather.model

import app.core.model.data.weather.conditions.WeatherConditions
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil
import weather.model.data.number.TemperatureNumber

/**
 * The weather at one time: temperature and sky conditions. JSON: {"temperature": {"value": 12.5}}
 * plus the conditions' keys (WeatherConditions).
 */
class WeatherSnapshot {
    @JvmField
    val temperature = TemperatureNumber()

    @JvmField
    val conditions = WeatherConditions()

    fun reset() {
        temperature.set(Float.NaN)
        conditions.clear()
    }

    fun copyFrom(other: WeatherSnapshot) {
        temperature.set(other.temperature)
        conditions.copyFrom(other.conditions)
    }

    fun readJson(json: JsonObject?) {
        reset()
        temperature.set(JsonUtil.getFloat(JsonUtil.getObject(json, "temperature"), "value", Float.NaN))
        conditions.readJson(json)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val t = temperature.get()
        if (!t.isNaN()) map["temperature"] = JsonObject(mapOf("value" to JsonPrimitive(t)))
        conditions.writeJson(map)
    }
}
