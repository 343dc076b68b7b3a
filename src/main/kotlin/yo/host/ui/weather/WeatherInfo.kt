package yo.host.ui.weather

/** A provider's weather in a provider row: the temperature text, null when unknown, and the sky's icon. */
class WeatherInfo {
    @JvmField
    var temperature: String? = null

    @JvmField
    var iconId = 0

    companion object {
        /** Whole degrees, as 12° or -3°. */
        @JvmStatic
        fun formatTemperature(temperature: Float): String = "${Math.round(temperature)}°"
    }
}
