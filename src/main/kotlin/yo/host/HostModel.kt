package yo.host

import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.landscape.LandscapeRepository
import common.android.platform.location.AndroidLocationMonitor
import rs.lib.mp.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.host.geolocation.GoogleGeoLocationMonitor
import yo.host.license.LicenseManager
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationManager

/**
 * The host's model of the user's data, read from the options: the known locations and the
 * location manager; and the landscapes, read from the options database, whose changes are written
 * back there from the first start on.
 */
class HostModel {
    private val locationManager = LocationManager()

    /**
     * What the monitor was last switched to. It starts off, so a first enabled setting starts the
     * monitor.
     */
    private var geoLocationOn = false

    private val licenseManager = LicenseManager()

    init {
        Location2.readOptions()
        locationManager.readOptions()
        // The repository is read on every model, but only the first model of the process completes
        // the collection and starts writing changes back.
        landscapeRepository.readFromDatabase()
        if (!collectionComplete) {
            collectionComplete = true
            LandscapeInfoCollection.initComplete()
            landscapeRepository.startModelListening()
        }
        LandscapeInfoCollection.apply()
    }

    fun getLocationManager(): LocationManager = locationManager

    /**
     * Gives the location manager its geo location monitor, which follows the device while geo
     * location is on. The monitor asks the host, so the host calls this once it is made.
     */
    fun startGeoLocation() {
        val monitor = GoogleGeoLocationMonitor(locationManager)
        monitor.setAndroidLocationMonitor(AndroidLocationMonitor(AppContext.instance.context))
        locationManager.geoLocationMonitor = monitor
        // Every change of the manager rechecks the setting, and the call below applies the current
        // setting at once.
        locationManager.onChange.add(EventListener<Event> { updateGeoLocation() })
        updateGeoLocation()
    }

    private fun updateGeoLocation() {
        val on = locationManager.isGeoLocationEnabled
        // Only a change of the setting starts or stops the monitor; the manager's other changes
        // end here.
        if (on == geoLocationOn) return
        geoLocationOn = on
        val monitor = locationManager.geoLocationMonitor
        if (on) {
            // Started before monitoring begins, and stopped only after monitoring is released, in
            // reverse order.
            monitor.start()
            monitor.startMonitoring()
        } else {
            monitor.releaseMonitoring()
            monitor.stop()
        }
    }

    private companion object {
        /** One for the app's process, like the landscape collection it keeps. */
        val landscapeRepository = LandscapeRepository()

        /** The landscape collection is completed once for the process; later models skip it. */
        var collectionComplete = false
    }

    fun getLicenseManager(): LicenseManager = licenseManager
}
