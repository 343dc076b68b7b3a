package yo.lib.mp.model.location.weather

/**
 * A location's weather as its views show it: the place's offset from GMT in hours and its forecast.
 */
class LocationWeather(val timeZone: Float, @JvmField val forecast: ForecastTable)
