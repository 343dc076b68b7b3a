package yo.host.geolocation

import rs.lib.mp.RsError
import yo.lib.mp.model.location.LocationInfo

/**
 * A request that the geo location monitor keeps for the location info where the device is: it is
 * told the info known now, or the one the next fix brings, or the monitor's error.
 */
fun interface GeoLocationRequestTask {
    /**
     * Both arguments are nullable, so an implementation checks each before using it.
     */
    fun onLocationResult(info: LocationInfo?, error: RsError?)
}
