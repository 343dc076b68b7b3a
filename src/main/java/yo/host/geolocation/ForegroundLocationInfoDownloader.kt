/*
 * Downloads location info for one Android location fix in the foreground, and retries until the
 * download succeeds, is cancelled or is replaced. download() first runs a duplicate guard, then
 * registers for network and background changes and starts a LocationInfoDownloadTask. When a task
 * fails, finishListener hands the retry to the RetryWorker, whose runnable starts the task again.
 * On success the result goes to GoogleGeoLocationMonitor.onLocationInfoKnown and both listeners
 * are dropped. A reconnect, or a background change while the car is not in charge, turns a waiting
 * retry into an immediate forced attempt.
 */
package yo.host.geolocation

import android.location.Location
import common.android.RetryWorker
import app.core.Log
import rs.lib.mp.ErrorReporter
import rs.lib.mp.ThrowableUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.geo.GeoUtils
import rs.lib.mp.network.NetworkMonitor
import rs.lib.mp.time.TimeUtils
import yo.host.Host
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationInfoRequest

class ForegroundLocationInfoDownloader : LocationInfoDownloader() {
    /**
     * Set by download() before any task starts. startLocationInfoTask and the retry runnable both
     * read it, so neither may run before the first download() call.
     */
    override lateinit var androidLocation: Location
        private set
    /**
     * The running task, or null. Together with a waiting retry it makes up isPending, and
     * finishListener clears it when the task ends.
     */
    private var locationInfoTask: LocationInfoDownloadTask? = null
    /**
     * Read only by cancelWhenDisabled. When false, a car-in-charge change cancels the task and
     * turns retries off.
     */
    private var enabled = true
    /**
     * Starts false, so the first connectivity event that reports a connection counts as a change.
     */
    private var networkConnected = false
    /**
     * This field and the three below are written only on success, in applyLocationInfo. NaN
     * coordinates mean there has been no success yet, which switches off the duplicate guard in
     * download().
     */
    private var lastDownloadTime = 0L
    private var lastLatitude = java.lang.Float.NaN
    private var lastLongitude = java.lang.Float.NaN
    private var lastLocationId: String? = null

    /**
     * Retries run unforced, unlike the restarts from the network and background listeners.
     */
    private val retryRunnable = Runnable {
        startLocationInfoTask(false)
    }

    private val worker = RetryWorker(retryRunnable).apply {
        name = "ForegroundLocationInfoDownloader"
    }

    /**
     * Acts only when connectivity actually flips. A reconnect while no task runs drops the
     * scheduled retry and tries again at once with force.
     */
    private val networkTransportStateCallback = EventListener<Any> {
        val connected = NetworkMonitor.isConnected()
        if (networkConnected == connected) return@EventListener
        networkConnected = connected
        if (GoogleGeoLocationMonitor.logEnabled) {
            Log.info("ForegroundLocationInfoDownloader.onConnectionChange(), networkConnected=$connected")
        }
        if (connected && locationInfoTask == null) {
            worker.cancel()
            startLocationInfoTask(true)
        }
    }

    private val finishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The field is cleared and the listener detached before anything else. isPending then
            // reflects only the worker, and this task cannot report twice.
            val locationInfoTask = locationInfoTask ?: throw IllegalStateException("Required value was null.")
            this@ForegroundLocationInfoDownloader.locationInfoTask = null
            locationInfoTask.onFinishSignal.remove(this)
            if (GoogleGeoLocationMonitor.logEnabled) {
                Log.info("onLocationInfoLoadFinish(), success=" + locationInfoTask.isSuccess + ", error=" + locationInfoTask.error + ", cancelled=" + locationInfoTask.isCancelled)
                if (locationInfoTask.isCancelled) {
                    Log.info("""
    cancelled stack...
    ${ThrowableUtil.getStackTraceText(Throwable())}
    """.trimIndent())
                }

            }

            // A cancelled task neither retries nor applies a result.
            if (locationInfoTask.isCancelled) return
            if (locationInfoTask.error != null) {
                scheduleRetry()
                return
            }

            applyLocationInfo(locationInfoTask)
        }
    }

    /**
     * Runs on any background-state change. With the car in charge, a disabled downloader stops;
     * otherwise a waiting retry is fired at once.
     */
    private val backgroundListener = EventListener<Event> {
        val app = Host.geti()
        val backgroundMonitor = app.backgroundMonitor
        if (backgroundMonitor.isCarInCharge) {
            cancelWhenDisabled()
        } else {
            restartDownload()
        }
    }

    /**
     * True between download() and unregisterListeners(), so listeners are removed at most once per
     * registration.
     */
    private var listening = false

    /**
     * The coordinates may be replaced by the override values, but altitude and accuracy always
     * come from the fix itself.
     */
    private fun createLocationInfoTask(location: Location, force: Boolean): LocationInfoDownloadTask {
        var latitude = location.latitude
        var longitude = location.longitude
        if (GoogleGeoLocationMonitor.overrideLocation) {
            latitude = GoogleGeoLocationMonitor.overrideLatitude
            longitude = GoogleGeoLocationMonitor.overrideLongitude
        }
        val request = LocationInfoRequest(null)
        request.setLatLon(latitude.toFloat(), longitude.toFloat())
        request.requester = "foregroundDownloader"
        val task = LocationInfoDownloadTask(request)
        task.altitude = location.altitude
        task.accuracy = location.accuracy
        task.force = force
        task.name = "LocationInfoDownloadTask from ForegroundLocationInfoDownloader"
        return task
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * The worker is cancelled on every call; the signal listeners only when listening is set.
     */
    private fun unregisterListeners() {
        worker.cancel()
        if (this.listening) {
            NetworkMonitor.getConnectionSignal().remove(networkTransportStateCallback)

            val app = Host.geti()
            val backgroundMonitor = app.backgroundMonitor
            backgroundMonitor.onChange.remove(backgroundListener)
        }
        this.listening = false
    }

    /**
     * enabled comes from remote config through setEnabled. When it is true this does nothing and
     * the task keeps running.
     */
    private fun cancelWhenDisabled() {
        if (enabled) return
        locationInfoTask?.cancel()
        worker.setEnabled(false)
    }

    /**
     * Re-enables the worker. Only a waiting retry is turned into an immediate forced attempt; a
     * running task is left alone.
     */
    private fun restartDownload() {
        worker.setEnabled(true)
        if (worker.isPending()) {
            worker.cancel()
            startLocationInfoTask(true)
        }
    }

    private fun scheduleRetry() {
        worker.retry()
    }

    /**
     * The request's coordinates are reported, so with the override on, the monitor stores the
     * override values. Recording them with the time feeds the guard in download(). Listeners are
     * dropped so nothing restarts this download.
     */
    private fun applyLocationInfo(locationInfoTask: LocationInfoDownloadTask) {
        worker.cancel()

        val app = Host.geti()
        val geoLocationMonitor = app.getModel().getLocationManager().geoLocationMonitor as GoogleGeoLocationMonitor

        val locationInfo = locationInfoTask.info ?: throw IllegalStateException("Required value was null.")
        geoLocationMonitor.onLocationInfoKnown(locationInfoTask.request.getLatitude().toDouble(), locationInfoTask.request.getLongitude().toDouble(), locationInfoTask.altitude, locationInfoTask.accuracy, locationInfo)
        lastLatitude = locationInfoTask.request.getLatitude().toFloat()
        lastLongitude = locationInfoTask.request.getLongitude().toFloat()
        lastDownloadTime = TimeUtils.now()
        lastLocationId = locationInfo.getId()
        unregisterListeners()
    }

    /**
     * Called from download(), the retry runnable and the network and background listeners. All of
     * them rely on androidLocation having been set by download().
     */
    private fun startLocationInfoTask(force: Boolean) {
        locationInfoTask?.cancel()
        val locationInfoTask = createLocationInfoTask(androidLocation, force)
        locationInfoTask.onFinishSignal.add(finishListener)

        if (GoogleGeoLocationMonitor.logEnabled){
            Log.info("ForegroundLocationInfoDownloader, start LocationInfo load for lat="+androidLocation.latitude + ", lon="+androidLocation.longitude)
        }

        // The listener and the field are set before start(), so a task that finishes at once
        // still reaches finishListener, which clears the field.
        this.locationInfoTask = locationInfoTask
        locationInfoTask.start()
    }

    /**
     * Stops the task and any retry and detaches the listeners. It keeps the last-success record,
     * so the duplicate guard still applies to the next download().
     */
    override fun cancel() {
        Log.info("ForegroundLocationInfoDownloader.cancel()")
        locationInfoTask?.cancel()
        locationInfoTask = null
        unregisterListeners()
    }

    /**
     * The worker is cancelled first, so only a running task can fail the check below. Callers must
     * cancel() a busy downloader before calling again.
     */
    override fun download(androidLocation: Location, force: Boolean) {
        Log.info("ForegroundLocationInfoDownloader.download()")
        worker.setEnabled(true)
        worker.cancel()

        check(!isPending) { "ForegroundLocationInfoDownloader is pending" }

        val now = TimeUtils.now()

        // A success less than ten minutes ago (600000 ms) and a new fix within 100 m of it cancel
        // the call instead of downloading. Example: success at T, then a call at T plus 4 minutes
        // and 30 m away. 30 is under 100 and T plus 4 minutes is under T plus 10, so the details
        // go to the reporter and cancel() runs.
        if (!java.lang.Float.isNaN(lastLatitude)
                && !java.lang.Float.isNaN(lastLongitude)
                && now < lastDownloadTime + 600000L
                && !androidLocation.latitude.isNaN()
                && !androidLocation.longitude.isNaN()) {
            val distanceMeters = GeoUtils.distance(lastLatitude.toDouble(), lastLongitude.toDouble(), androidLocation.latitude, androidLocation.longitude)
            if (distanceMeters < 100) {
                val reporter = ErrorReporter
                reporter.setString("gmt", TimeUtils.formatGmt(TimeUtils.now()))
                reporter.setDouble("distanceMeters", distanceMeters.toDouble())
                reporter.setString("lastLocationId", lastLocationId)
                reporter.setFloat("lastLatitude", lastLatitude)
                reporter.setFloat("lastLongitude", lastLongitude)
                reporter.setDouble("androidLocation.getLatitude()", androidLocation.latitude)
                reporter.setDouble("androidLocation.getLongitude()", androidLocation.longitude)
                reporter.report(IllegalStateException("ForegroundLocationInfoDownloader. The distance is too short after successful location download, download task cancelled")
                )
                cancel()
                return
            }
        }

        // Listeners are registered before the task starts, so changes during the first attempt are
        // seen.
        this.listening = true
        this.androidLocation = androidLocation

        NetworkMonitor.getConnectionSignal().add(networkTransportStateCallback)

        val app = Host.geti()
        val backgroundMonitor = app.backgroundMonitor
        backgroundMonitor.onChange.add(backgroundListener)

        startLocationInfoTask(force)
    }


    /**
     * True while a task runs or a retry waits. GoogleGeoLocationMonitor uses it to decide whether
     * to cancel before starting a new download.
     */
    override val isPending: Boolean
        get() = locationInfoTask != null || worker.isPending()

    /**
     * Final teardown, called from GoogleGeoLocationMonitor.dispose(). Unlike cancel(), it also
     * disposes the worker.
     */
    fun release() {
        locationInfoTask?.cancel()
        locationInfoTask = null
        unregisterListeners()
        worker.dispose()
    }

}
