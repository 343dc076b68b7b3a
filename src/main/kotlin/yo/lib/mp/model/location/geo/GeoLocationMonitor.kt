package yo.lib.mp.model.location.geo

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Follows the device's position and finds the location there. While any caller holds a
 * startMonitoring() request without its releaseMonitoring(), it keeps watching.
 */
interface GeoLocationMonitor {
    val onChange: Signal<Event>

    /** The ids of the locations visited, oldest first. */
    val locationInfoIds: ArrayList<String>

    fun start()

    fun stop()

    fun dispose()

    fun startMonitoring()

    /**
     * Each startMonitoring() needs its own releaseMonitoring(), or watching goes on.
     */
    fun releaseMonitoring()
}
