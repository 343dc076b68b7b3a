package yo.host.geolocation

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.os.PersistableBundle
import rs.lib.mp.AppContext
import yo.host.job.DownloadGeoLocationInfoJobService

/**
 * Downloads while the app is in the background: a JobScheduler job for
 * DownloadGeoLocationInfoJobService with the fix's coordinates, which runs once the device has a
 * network. The download is pending while the job is.
 */
class BackgroundLocationInfoDownloader : LocationInfoDownloader() {
    private val context = AppContext.instance.context

    private val scheduler: JobScheduler
        get() = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    override var androidLocation: Location? = null
        private set

    override val isPending: Boolean
        get() = scheduler.allPendingJobs.any { it.id == JOB_ID }

    override fun cancel() {
        scheduler.cancel(JOB_ID)
    }

    /** The job runs as soon as the system allows; force changes nothing here. */
    override fun download(androidLocation: Location, force: Boolean) {
        this.androidLocation = androidLocation
        val extras = PersistableBundle()
        extras.putDouble("latitude", androidLocation.latitude)
        extras.putDouble("longitude", androidLocation.longitude)
        extras.putDouble("altitude", androidLocation.altitude)
        extras.putDouble("accuracy", androidLocation.accuracy.toDouble())
        extras.putString("clientItem", "geoJob_s")
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, DownloadGeoLocationInfoJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras)
            .build()
        scheduler.schedule(job)
    }

    fun dispose() {
        cancel()
    }

    companion object {
        const val JOB_ID = 4
    }
}
