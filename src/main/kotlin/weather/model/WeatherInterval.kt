package weather.model

/**
 * The weather forecast for the span from start to end (GMT ms); next is the following interval
 * of the same forecast.
 */
class WeatherInterval(val start: Long, val end: Long) {
    val weather = WeatherSnapshot()

    /**
     * null when no interval follows, which ends a walk along the chain.
     */
    @JvmField
    var next: WeatherInterval? = null
}
