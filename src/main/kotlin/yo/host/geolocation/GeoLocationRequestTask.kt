package yo.host.geolocation

import rs.lib.mp.RsError
import rs.lib.mp.task.LoadTask
import yo.lib.mp.model.location.LocationInfo

/**
 * Asks the geo location monitor for the location info where the device is: the info known now,
 * or the one the next fix brings. It fails with the monitor's error.
 */
class GeoLocationRequestTask(private val monitor: GoogleGeoLocationMonitor) : LoadTask() {
    var info: LocationInfo? = null
        private set

    override fun doStart() {
        monitor.addLocationRequestTask(this)
    }

    override fun doCancel() {
        monitor.removeLocationRequestTask(this)
    }

    fun onLocationResult(info: LocationInfo?, error: RsError?) {
        if (isFinished) return
        // The monitor walks its list of tasks while it tells them, so the task leaves it later.
        threadController.post { monitor.removeLocationRequestTask(this) }
        this.info = info
        if (error != null) errorFinish(error) else done()
    }
}
