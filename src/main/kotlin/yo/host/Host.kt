package yo.host

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import common.radar.map.MapFactory
import rs.lib.mp.AppContext
import yo.lib.model.appdata.PurgeAppdataFilesTask
import rs.lib.mp.Threads
import yo.host.config.HostConfig
import yo.host.core.LocationMomentChannel
import yo.host.job.JobController
import yo.lib.model.repository.Options
import java.io.File

/**
 * The app's host, made at app start: it reads the options kept on the device and holds the model
 * and the landscape resolver made from them, the app's config and its background jobs. It starts
 * the purge of expired appdata files.
 */
class Host private constructor() {
    private val context = AppContext.instance.context

    /** The app's context, which the screens are made with. */
    @JvmField
    val hostContext: Context = AppContext.instance.context

    /**
     * The Application sees the start and stop of every activity.
     */
    val backgroundMonitor = BackgroundMonitor(context.applicationContext as Application)

    /**
     * The same object getConfig returns.
     */
    val remoteConfig = HostConfig()

    private val jobController = JobController(context)

    /**
     * Set in init after Options.load, so both are made from the loaded options.
     */
    private val model: HostModel
    private val landscapeResolver: LandscapeResolver

    /**
     * Runs after the properties above and before mapFactory and locationMomentChannel, in
     * declaration order.
     */
    init {
        Options.load(File(AppContext.instance.context.filesDir, "options.json"))
        model = HostModel()
        landscapeResolver = LandscapeResolver()
        landscapeResolver.readRandomOptions()
        PurgeAppdataFilesTask().start()
    }

    /** Makes the radar screen's map. */
    @JvmField
    val mapFactory = MapFactory()

    fun getModel(): HostModel = model

    fun getLandscapeResolver(): LandscapeResolver = landscapeResolver

    /** The location and moment a view of the app shows, for the others to follow. */
    private val locationMomentChannel = LocationMomentChannel()

    fun getLocationMomentChannel(): LocationMomentChannel = locationMomentChannel

    fun getConfig(): HostConfig = remoteConfig

    fun getJobController(): JobController = jobController

    /** Whether the user restricted the app's background work. */
    fun isBackgroundLimitEnabled(): Boolean = Build.VERSION.SDK_INT >= 28 &&
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted

    /** The work the host queued on the main thread runs first, then the callback. */
    fun whenWorkFinished(callback: () -> Unit) {
        // post queues behind work already waiting on the main thread, so that work runs first.
        Threads.getMainController().post(callback)
    }

    /** The host is ready once made; the callback runs on the main thread, after the caller returns. */
    fun runWhenReady(callback: Runnable) {
        // Even when called on the main thread, the callback runs later, never inside this call.
        Threads.getMainController().post(callback)
    }

    companion object {
        private var instance: Host? = null

        /**
         * geti makes the host on first use, so any caller may start it.
         */
        @JvmStatic
        fun geti(): Host = instance ?: start()

        /**
         * App start: a new host over the options kept on the device. Once it is the host, geo
         * location and the background jobs start.
         */
        @JvmStatic
        fun start(): Host = Host().also {
            // instance is set before geo location and jobs start, so a geti during them gets this
            // host, not a second one.
            instance = it
            it.model.startGeoLocation()
            // Jobs are rescheduled only once this host is the instance.
            it.jobController.rescheduleJobs()
        }
    }
}
