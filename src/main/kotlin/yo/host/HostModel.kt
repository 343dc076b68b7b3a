package yo.host

import yo.host.license.LicenseManager
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationManager

/**
 * The host's model of the user's data, read from the options: the known locations and the
 * location manager.
 */
class HostModel {
    private val locationManager = LocationManager()

    private val licenseManager = LicenseManager()

    init {
        Location2.readOptions()
        locationManager.readOptions()
    }

    fun getLocationManager(): LocationManager = locationManager

    fun getLicenseManager(): LicenseManager = licenseManager
}
