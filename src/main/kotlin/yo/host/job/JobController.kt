package yo.host.job

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import yo.host.Host
import yo.host.config.HostConfig
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationManager

/**
 * Schedules the app's jobs with Android's JobScheduler for the home location: the periodic loads
 * of its current weather and forecast, and the download of its info while that is not known.
 */
class JobController(private val context: Context) {
    fun isCurrentWeatherEnabled(): Boolean = Host.geti().getConfig().getBoolean(HostConfig.JOB_CURRENT_WEATHER)

    fun isForecastEnabled(): Boolean = Host.geti().getConfig().getBoolean(HostConfig.JOB_FORECAST)

    /** Drops the jobs scheduled before and schedules them for the home as it resolves now; none without a home. */
    fun rescheduleJobs() {
        // Cancelled first, so a job whose setting turned off, or whose home went away, does not
        // keep running.
        for (id in intArrayOf(CURRENT_WEATHER_JOB_ID, FORECAST_JOB_ID, LOCATION_INFO_JOB_ID)) scheduler(context).cancel(id)
        // No resolved home: every job stays cancelled.
        val homeId = Host.geti().getModel().getLocationManager().resolveId(LocationManager.HOME) ?: return
        if (isCurrentWeatherEnabled()) scheduleWeather(CURRENT_WEATHER_JOB_ID, "current", CURRENT_WEATHER_PERIOD_MS)
        if (isForecastEnabled()) scheduleWeather(FORECAST_JOB_ID, "forecast", FORECAST_PERIOD_MS)
        // The info download is scheduled only while the home's info is unknown.
        if (Location2.get(homeId) == null) {
            val extras = PersistableBundle()
            extras.putString("resolvedId", homeId)
            extras.putString("clientItem", CLIENT_ITEM)
            schedule(context, LOCATION_INFO_JOB_ID, DownloadLocationInfoJobService::class.java, extras)
        }
    }

    private fun scheduleWeather(jobId: Int, requestId: String, periodMs: Long) {
        val extras = PersistableBundle()
        // The weather jobs carry the home alias, while the info job carries the id the home
        // resolved to now.
        extras.putString("locationId", LocationManager.HOME)
        extras.putString("requestId", requestId)
        extras.putString("clientItem", CLIENT_ITEM)
        schedule(context, jobId, WeatherJobService::class.java, extras, periodMs)
    }

    companion object {
        /**
         * Ids are shared app-wide with the scheduler; BackgroundLocationInfoDownloader uses 4.
         */
        const val CURRENT_WEATHER_JOB_ID = 1
        const val FORECAST_JOB_ID = 2
        const val LOCATION_INFO_JOB_ID = 3
        /**
         * 30 * 60000 ms = 1800000 ms, which is 30 minutes.
         */
        private const val CURRENT_WEATHER_PERIOD_MS = 30 * 60000L
        /**
         * 3 * 3600000 ms = 10800000 ms, which is 3 hours.
         */
        private const val FORECAST_PERIOD_MS = 3 * 3600000L
        private const val CLIENT_ITEM = "job"

        fun scheduler(context: Context): JobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

        /** Schedules the service's job with the extras, to run once the device has a network; periodic when periodMs is above 0. */
        fun schedule(context: Context, jobId: Int, service: Class<out JobService>, extras: PersistableBundle, periodMs: Long = 0) {
            val builder = JobInfo.Builder(jobId, ComponentName(context, service))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
            // Both periods here, 30 minutes and 3 hours, are above JobScheduler's 15-minute
            // minimum period.
            if (periodMs > 0) builder.setPeriodic(periodMs)
            // Scheduling an id that is already scheduled replaces that job.
            scheduler(context).schedule(builder.build())
        }
    }
}
