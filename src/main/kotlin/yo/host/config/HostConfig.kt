package yo.host.config

/**
 * The host's tuning values, by key, at their defaults.
 */
class HostConfig {
    private val values = hashMapOf<String, Any>(
        FOREGROUND_DOWNLOADER_ALLOWED to false,
        LIMIT_BACKGROUND_WEATHER to true,
        LIMIT_BACKGROUND_WEATHER_DELAY_MS to 600000L,
        JOB_CURRENT_WEATHER to true,
        JOB_FORECAST to true
    )

    /**
     * The key must be one of the defaults above, holding a value of that type. An unknown key or
     * another type throws here.
     */
    fun getLong(key: String): Long = values[key] as Long

    fun getBoolean(key: String): Boolean = values[key] as Boolean

    /** Whether the foreground downloader may find the geo location's info in the background too. */
    fun isForegroundDownloaderAllowed(): Boolean = getBoolean(FOREGROUND_DOWNLOADER_ALLOWED)

    /** Whether background weather loads of a location may be held back (see WeatherJobService). */
    fun isBackgroundWeatherLimited(resolvedId: String?): Boolean = resolvedId != null && getBoolean(LIMIT_BACKGROUND_WEATHER)

    companion object {
        const val FOREGROUND_DOWNLOADER_ALLOWED = "foreground_downloader_allowed"
        const val LIMIT_BACKGROUND_WEATHER = "limit_background_weather"
        const val LIMIT_BACKGROUND_WEATHER_DELAY_MS = "limit_background_weather_delay_ms"
        const val JOB_CURRENT_WEATHER = "job_current_weather"
        const val JOB_FORECAST = "job_forecast"
    }
}
