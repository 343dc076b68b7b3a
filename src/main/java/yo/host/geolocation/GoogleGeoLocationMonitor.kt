/*
 * Turns Android location fixes into location-info lookups and reports the results to the location
 * model and to GeoLocationRequestTasks. Fixes arrive through listeners wired in
 * setAndroidLocationMonitor, which must run before any method that reads androidLocationMonitor.
 * locationReceived compares each fix with the stored geo location against a 1000 m threshold, then
 * either reuses the stored info or starts a download through the foreground or background
 * downloader. A successful foreground download comes back through onLocationInfoKnown, which
 * updates the recent-id list, the geo location info and recent cities, then dispatches onChange
 * and notifies the tasks. Android monitoring stays on while any startMonitoring call is unreleased
 * or any request task is registered.
 */
package yo.host.geolocation

import android.location.Location
import app.core.Log
import app.core.platform.device.MemoryMonitor
import common.android.platform.location.AndroidLocationMonitor
import common.android.platform.location.LocationRequestTask
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.geo.GeoUtils
import rs.lib.mp.time.TimeUtils
import yo.host.Host
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.geo.GeoLocationMonitor

class GoogleGeoLocationMonitor(private val locationManager: LocationManager) : GeoLocationMonitor {

    companion object {
        /**
         * When set, overrideLatitude and overrideLongitude replace the real fix coordinates, both
         * in the distance check here and in the foreground downloader's request.
         */
        @JvmField
        var overrideLocation : Boolean = false
        @JvmField
        var overrideLatitude : Double = 0.0
        @JvmField
        var overrideLongitude : Double = 0.0
        /**
         * Gates the verbose log lines here and in ForegroundLocationInfoDownloader.
         */
        @JvmField
        var logEnabled = false

        /**
         * Compares doubles exactly. Two nulls count as equal; one null does not.
         */
        private fun areCoordinatesEqual(l1: Location?, l2: Location?): Boolean {
            return if (l1 != null && l2 != null) {
                l1.latitude == l2.latitude && l1.longitude == l2.longitude
            } else l1 == null && l2 == null
        }
    }


    /**
     * Set by start() and cleared by stop(). Only addLocationRequestTask reads it.
     */
    private var started: Boolean = false

    private var myAndroidLocationMonitor: AndroidLocationMonitor? = null

    /**
     * The single one-shot location request in flight, or null.
     */
    private var androidLocationRequestTask: LocationRequestTask? = null

    /**
     * Number of startMonitoring calls not yet matched by releaseMonitoring.
     */
    private var monitoringRequestCount = 0

    override val onChange = Signal<Event>()

    /**
     * Recent location ids, oldest first, with no duplicates and at most 50 entries; maintained by
     * onLocationInfoKnown.
     */
    override val locationInfoIds: ArrayList<String> = ArrayList()
    private var locationRequestTasks: ArrayList<GeoLocationRequestTask> = ArrayList()

    /**
     * Seeded from the persisted geo location id in init, then replaced on each
     * onLocationInfoKnown.
     */
    var lastLocationInfo: LocationInfo? = null
        private set

    private val foregroundDownloader: ForegroundLocationInfoDownloader
    /**
     * Null when MemoryMonitor reports that background download is unsupported.
     */
    private val backgroundDownloader: BackgroundLocationInfoDownloader?
    private var activeDownloader: LocationInfoDownloader

    private val locationListener = EventListener<Location> { locationReceived(it ?: throw IllegalStateException("Required value was null.")) }
    private val errorListener = EventListener<RsError> { notifyError(it!!) }

    /**
     * Throws until setAndroidLocationMonitor has run.
     */
    val androidLocationMonitor: AndroidLocationMonitor
        get() = myAndroidLocationMonitor ?: throw NullPointerException("myAndroidLocationMonitor is not assigned yet")

    /**
     * Registered only while monitoring is on, as updateMonitoring arranges. With a known fix, a
     * move over 1000 m from the stored geo location forces a download; otherwise only the last
     * timestamp is refreshed.
     */
    private val backgroundStateListener = EventListener<Event>{
        Log.info("GoogleGeoLocationMonitor.onBackgroundStateChange()")
        val location = androidLocationMonitor.getLocation()
        if (location == null) return@EventListener
        val info = locationManager.getGeoLocationInfo()
        val latitude = info.getLatitude()
        val longitude = info.getLongitude()
        if (needDownloadLocationInfo(latitude, longitude, location)) {
            downloadLocationInfo(true)
        }
        else {
            info.setLastTimestamp(TimeUtils.now())
        }

    }

    /**
     * Ends by calling chooseDownloader, which reads Host, so Host.geti() must already work while
     * this object is built.
     */
    init {
        val id = locationManager.getGeoLocationInfo().getLocationId()
        if (id != null) {
            lastLocationInfo = Location2.get(id)
            locationInfoIds.add(id)
        }

        foregroundDownloader = ForegroundLocationInfoDownloader()
        backgroundDownloader = if (MemoryMonitor.backgroundDownloadSupported) BackgroundLocationInfoDownloader() else null
        activeDownloader = chooseDownloader()
    }

    /**
     * Allows at most one request at a time. When the request finishes, the field is cleared and
     * updateMonitoring decides whether continuous monitoring should start. A null from
     * requestLocation leaves the field null, and nothing runs.
     */
    private fun startAndroidLocationRequest() {
        if (androidLocationRequestTask != null) {
            throw IllegalStateException("androidLocationRequestTask is already running")
        }
        androidLocationRequestTask = androidLocationMonitor.requestLocation()
        val androidLocationRequestTask = androidLocationRequestTask ?: return
        androidLocationRequestTask.onFinishSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                this@GoogleGeoLocationMonitor.androidLocationRequestTask = null
                updateMonitoring()
            }
        })
        androidLocationRequestTask.start()
    }

    /**
     * Precondition: the Android monitor has a fix, otherwise checkNotNull throws. The foreground
     * downloader's enabled flag is refreshed from remote config before a downloader is chosen.
     */
    private fun downloadLocationInfo(force: Boolean) {
        val app = Host.geti()
        val backgroundMonitor = app.backgroundMonitor
        val isInBackground = backgroundMonitor.isInBackground

        if (logEnabled){
            Log.info("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=" + isInBackground)
        }


        checkNotNull(androidLocationMonitor.getLocation()) { "igniteLocationInfoLoad(), location is null, skipped" }
        val remoteConfig = Host.geti().remoteConfig
        foregroundDownloader.setEnabled(remoteConfig.isForegroundDownloaderAllowed())
        val location:Location = androidLocationMonitor.getLocation() ?: throw IllegalStateException("Required value was null.")

        val infoDownloader = chooseDownloader()

        Log.info("GoogleGeoLocationMonitor.downloadLocationInfo(), background=$isInBackground, infoDownloader=${if (infoDownloader === foregroundDownloader) "foreground" else "background"}, locationInfoDownloader=${if (activeDownloader !== foregroundDownloader) "background" else "foreground"}")

        // If the same downloader is still busy with exactly the same coordinates, its running
        // download already answers this fix.
        if (activeDownloader == infoDownloader && infoDownloader.isPending && areCoordinatesEqual(infoDownloader.androidLocation, location)) {
            val locationText = "location lat=${location.latitude}, lon=${location.longitude}"
            Log.info("New location-info download skipped, because info download is in progress for the same coordinates,$locationText")
            return
        }

        // Both the old and the chosen downloader are cancelled if busy, because
        // ForegroundLocationInfoDownloader.download() fails its check while pending.
        if (activeDownloader.isPending) {
            if (logEnabled){
                Log.info("GoogleGeoLocationMonitor, before locationInfoDownloader.cancel()")
            }
            activeDownloader.cancel()
        }

        if (infoDownloader.isPending) {
            if (logEnabled){
                Log.info("GoogleGeoLocationMonitor, before infoDownloader.cancel()")
            }
            infoDownloader.cancel()
        }

        // locationReceived and addLocationRequestTask later ask this downloader whether a download
        // is pending.
        activeDownloader = infoDownloader
        infoDownloader.download(location, force)
    }

    /**
     * NaN stored coordinates mean nothing is known yet, so a download is needed. Otherwise the
     * fix, or the override point, must be more than 1000 m from the stored point: exactly 1000 m
     * gives false, 1200 m gives true. The override replaces only the new point, never the stored
     * one.
     */
    private fun needDownloadLocationInfo(lastLatitude: Double, lastLongitude: Double, location: Location?): Boolean {
        var latitude = location!!.latitude
        var longitude = location.longitude

        if (overrideLocation) {
            latitude = GoogleGeoLocationMonitor.overrideLatitude
            longitude = GoogleGeoLocationMonitor.overrideLongitude
        }

        if ((lastLatitude.isNaN() || lastLongitude.isNaN())) {
            return true
        }
        else {
            val distance = GeoUtils.distance(lastLatitude, lastLongitude, latitude, longitude)
            val needDownload = distance > 1000
            if (logEnabled && !AndroidLocationMonitor.muteLog) {
                Log.info("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=$needDownload\ndistance between location and last lastGeoLocation is $distance meters")
            }
            return needDownload
        }
    }

    private fun locationReceived(location: Location) {
        if (logEnabled){
            Log.info("GeoLocationMonitor.locationReceived(), lat=" + location.latitude + ", lon=" + location.longitude + ", accuracy=" + location.accuracy)
        }
        val lastGeoInfo = locationManager.getGeoLocationInfo()

        val latitude = lastGeoInfo.getLatitude()
        val longitude = lastGeoInfo.getLongitude()

        val lastGeoNeedDownload :Boolean = needDownloadLocationInfo(latitude, longitude, location)

        if (logEnabled){
            Log.info("lastGeoInfo.needDownload=$lastGeoNeedDownload, lastGeoInfo.getLatitude()="+latitude + ", lastGeoInfo.getLongitude()="+longitude)
        }

        var needDownload = lastGeoNeedDownload
        val isPending = activeDownloader.isPending
        // Within 1000 m the stored info still holds. Its timestamp is refreshed, any pending
        // download is dropped, and the tasks below get lastLocationInfo.
        if (!needDownload) {
            lastGeoInfo.setLastTimestamp(TimeUtils.now())
            if (isPending) {
                activeDownloader.cancel()
            }
        } else if (isPending){
            val pendingLocation : Location = activeDownloader.androidLocation
                    ?: throw IllegalStateException("pendingLocation is null, but isPending, downloader=$activeDownloader")
            needDownload = needDownloadLocationInfo(pendingLocation.latitude, pendingLocation.longitude, location)
            if (logEnabled) {
                Log.info("pending.needDownload=$needDownload, pendingLocation.getLatitude()=" + pendingLocation.latitude + ", pendingLocation.getLongitude()=" + pendingLocation.longitude)
            }
            if (!needDownload){
                return
            }
            activeDownloader.cancel()
        }

        if (needDownload) {
            // force is false here, unlike the background-state path.
            downloadLocationInfo(false)
            return
        }

        // Iterate over a copy, tasks may change the list while being notified
        val tasks = ArrayList(locationRequestTasks)
        val size = tasks.size
        for (i in 0 until size) {
            val task = tasks[i]
            // lastLocationInfo can be null here if no info was ever known.
            task.onLocationResult(lastLocationInfo, null)
        }
    }

    /**
     * Each task gets the error with no info. The copy lets tasks remove themselves while being
     * notified.
     */
    private fun notifyError(e: RsError) {
        val tasks = ArrayList(locationRequestTasks)
        val size = tasks.size
        for (i in 0 until size) {
            val task = tasks.get(i)
            task.onLocationResult(null, e)
        }
    }

    /**
     * In the foreground, the foreground downloader is always used. In the background it is used
     * only if remote config allows it; otherwise the background one is used, and it must exist or
     * !! throws.
     */
    private fun chooseDownloader(): LocationInfoDownloader {
        val host = Host.geti()
        val backgroundMonitor = host.backgroundMonitor
        return if (backgroundMonitor.isInBackground) if (host.remoteConfig.isForegroundDownloaderAllowed()) foregroundDownloader else backgroundDownloader!! else foregroundDownloader
    }

    /**
     * Start/stop monitoring depending on active monitoring requests
     */
    private fun updateMonitoring() {

        // Either an unreleased startMonitoring call or a registered request task keeps monitoring
        // on.
        val needMonitoring = monitoringRequestCount != 0 || locationRequestTasks.size != 0

        if (logEnabled){
            Log.info("GoogleGeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        }

        // Acts only on a change, so the background listener is added and removed in step with
        // monitoring.
        if (androidLocationMonitor.isMonitoring() == needMonitoring) {
            return
        }

        val app = Host.geti()
        val backgroundMonitor = app.backgroundMonitor
        if (!needMonitoring) {
            androidLocationMonitor.stopMonitoring()
            backgroundMonitor.onChange.remove(backgroundStateListener)
        } else {
            androidLocationMonitor.startMonitoring()
            backgroundMonitor.onChange.add(backgroundStateListener)
        }
    }

    override fun stop() {
        started = false
        androidLocationMonitor.stop()
    }

    /**
     * started only decides whether addLocationRequestTask answers at once or calls
     * updateMonitoring.
     */
    override fun start() {
        started = true
        androidLocationMonitor.start()
    }

    /**
     * Tears down everything this class holds, including the Android monitor passed to
     * setAndroidLocationMonitor and both downloaders.
     */
    override fun dispose() {
        val app = Host.geti()
        val backgroundMonitor = app.backgroundMonitor
        if (backgroundMonitor.onChange.has(backgroundStateListener)) {
            backgroundMonitor.onChange.remove(backgroundStateListener)
        }
        androidLocationMonitor.dispose()
        foregroundDownloader.release()
        backgroundDownloader?.dispose()
    }

    /**
     * Does not call updateMonitoring. When not monitoring and no request is in flight, it starts a
     * one-shot request. That request's finish calls updateMonitoring, which starts continuous
     * monitoring because the count is now above zero.
     */
    override fun startMonitoring() {
        monitoringRequestCount++
        if (androidLocationMonitor.isMonitoring()) {
            return
        }
        if (androidLocationRequestTask != null) {
            return
        }
        startAndroidLocationRequest()
    }

    override fun releaseMonitoring() {
        // Unbalanced calls fail this check instead of driving the count negative.
        check (monitoringRequestCount != 0) { "monitoringRequestCount is 0" }
        monitoringRequestCount--
        updateMonitoring()
    }

    /**
     * Called by ForegroundLocationInfoDownloader on success, with the request's coordinates.
     */
    fun onLocationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, locationInfo: LocationInfo) {
        val id = locationInfo.getId()!!
        Log.info("GeoLocationMonitor.locationInfoKnown(), add visited location=$id")

        // A repeated id moves to the end. A new id added to a full list of 50 makes 51 entries,
        // and the oldest one, at index 0, is dropped.
        val prevIndex = locationInfoIds.indexOf(id)
        if (prevIndex != -1) {
            locationInfoIds.removeAt(prevIndex)
        }
        locationInfoIds.add(id)
        if (locationInfoIds.size > 50) {
            locationInfoIds.removeAt(0)
        }
        lastLocationInfo = locationInfo
        if (logEnabled) {
            Log.info("id=" + id + ", name=" + lastLocationInfo!!.getName())
        }
        // The id must already resolve through Location2. Otherwise this throws after the id list
        // and lastLocationInfo have changed.
        if (Location2.get(id) == null) {
            throw RuntimeException("LocationInfo is null for locationId=" + id)
        }
        val info = locationManager.getGeoLocationInfo()
        info.setLatLon(latitude, longitude)
        info.setAltitude(altitude)
        info.setAccuracy(accuracy)
        // City ids are normalized before comparing, so two ids that resolve to the same city are
        // not a change.
        val cityId = LocationIds.normalize(locationManager.resolveCityId(id))
        val oldCityId = LocationIds.normalize(locationManager.resolveCityId(info.getLocationId()))
        val cityChanged = oldCityId != cityId
        if (cityChanged) {
            // Stay length is the old city's last timestamp minus its first. Example: first 09:00,
            // last 12:00 gives 3 hours, over the 2-hour (7200000 ms) limit, so the old city joins
            // the recent cities; a 1-hour stay would not.
            if (oldCityId != null && !TimeUtils.isUnset(info.getFirstTimestamp()) && !TimeUtils.isUnset(info.getLastTimestamp())) {
                val age = info.getLastTimestamp() - info.getFirstTimestamp()
                val longStay = age > 7200000L
                Log.info("geo-city change\n" +
                                "first.timestamp=" + TimeUtils.formatTime(info.getFirstTimestamp()) + "\n" +
                                "last.timestamp=" + TimeUtils.formatTime(info.getLastTimestamp()) + "\n" +
                                "oldGeoCityAge=" + age / 3600000L + " hours" + "\n" +
                                "wasLongStay=" + longStay + "\n")
                if (longStay) {
                    locationManager.addRecentCity(oldCityId)
                }
            }
            // A new city restarts the first timestamp; the last timestamp is refreshed on every
            // call.
            info.setLocationId(id)
            info.setFirstTimestamp(TimeUtils.now())
        }
        info.setLastTimestamp(TimeUtils.now())
        info.apply()
        // onChange listeners see the committed info before the request tasks are notified.
        onChange.dispatch(null)
        val tasks = ArrayList(locationRequestTasks)
        val size = tasks.size
        for (i in 0 until size) {
            val task = tasks[i]
            task.onLocationResult(lastLocationInfo, null)
        }
    }

    /**
     * May stop monitoring when this task was the last reason for it.
     */
    fun removeLocationRequestTask(task: GeoLocationRequestTask?) {
        locationRequestTasks.remove(task)
        updateMonitoring()
    }

    /**
     * When started with known info and nothing pending, the task is answered at once; if a
     * download is pending, the answer comes later from onLocationInfoKnown. When not started,
     * updateMonitoring may turn monitoring on.
     */
    fun addLocationRequestTask(task: GeoLocationRequestTask) {
        locationRequestTasks.add(task)
        if (started) {
            if (lastLocationInfo != null) {
                if (!activeDownloader.isPending) {
                    task.onLocationResult(lastLocationInfo, null)
                }
            }
        } else {
            updateMonitoring()
        }
    }

    /**
     * Setting the same monitor does nothing. A replaced monitor is detached and disposed, so this
     * class disposes every monitor passed in.
     */
    fun setAndroidLocationMonitor(monitor: AndroidLocationMonitor) {
        if (myAndroidLocationMonitor == monitor) return
        val oldMonitor = myAndroidLocationMonitor
        if (oldMonitor != null) {
            oldMonitor.getLocationSignal().remove(this.locationListener)
            oldMonitor.getErrorSignal().remove(this.errorListener)
            oldMonitor.dispose()
        }
        this.myAndroidLocationMonitor = monitor
        monitor.getLocationSignal().add(this.locationListener)
        monitor.getErrorSignal().add(this.errorListener)
    }
}
