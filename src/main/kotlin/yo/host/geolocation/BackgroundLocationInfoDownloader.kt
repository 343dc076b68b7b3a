package yo.host.geolocation

import android.location.Location
import android.os.PersistableBundle
import rs.lib.mp.AppContext
import yo.host.job.DownloadGeoLocationInfoJobService
import yo.host.job.JobController

/**
 * Downloads while the app is in the background: a JobScheduler job for
 * DownloadGeoLocationInfoJobService with the fix's coordinates, which runs once the device has a
 * network. The download is pending while the job is.
 */
class BackgroundLocationInfoDownloader : LocationInfoDownloader() {
    private val context = AppContext.instance.context

    override var androidLocation: Location? = null
        private set

    /**
     * Pending exactly while the scheduler holds a job with JOB_ID, whichever instance scheduled
     * it.
     */
    override val isPending: Boolean
        get() = JobController.scheduler(context).allPendingJobs.any { it.id == JOB_ID }

    override fun cancel() {
        JobController.scheduler(context).cancel(JOB_ID)
    }

    /** The job runs as soon as the system allows; force changes nothing here. */
    override fun download(androidLocation: Location, force: Boolean) {
        // Kept here; the job itself carries only copies of these numbers to the service.
        this.androidLocation = androidLocation
        val extras = PersistableBundle()
        extras.putDouble("latitude", androidLocation.latitude)
        extras.putDouble("longitude", androidLocation.longitude)
        extras.putDouble("altitude", androidLocation.altitude)
        extras.putDouble("accuracy", androidLocation.accuracy.toDouble())
        extras.putString("clientItem", "geoJob_s")
        JobController.schedule(context, JOB_ID, DownloadGeoLocationInfoJobService::class.java, extras)
    }

    fun dispose() {
        cancel()
    }

    companion object {
        /**
         * Must differ from JobController's ids 1 to 3. Scheduling an id already in use replaces
         * that job.
         */
        const val JOB_ID = 4
    }
}
