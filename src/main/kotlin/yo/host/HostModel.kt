package yo.host

import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.landscape.LandscapeRepository
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationManager

/**
 * The host's model of the user's data, read from the options: the known locations and the
 * location manager; and the landscapes, read from the options database, whose changes are written
 * back there from the first start on.
 */
class HostModel {
    private val locationManager = LocationManager()

    init {
        Location2.readOptions()
        locationManager.readOptions()
        landscapeRepository.readFromDatabase()
        if (!LandscapeInfoCollection.isInitialized) {
            LandscapeInfoCollection.initComplete()
            landscapeRepository.startModelListening()
        }
        LandscapeInfoCollection.apply()
    }

    fun getLocationManager(): LocationManager = locationManager

    private companion object {
        /** One for the app's process, like the landscape collection it keeps. */
        val landscapeRepository = LandscapeRepository()
    }
}
