package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.ForecastTable

/**
 * What changed in a Location: the place it stands for (isReset), the place's info (isChanged), or
 * its forecast (the new one, else null). all is set with either of the first two: everything
 * shown of the location is new. switched: a view's location now stands for another place.
 */
class LocationDelta {
    @JvmField
    var isReset = false

    @JvmField
    var isChanged = false

    /**
     * When all is set, listeners need not test the other flags, since everything shown of the
     * location is new.
     */
    @JvmField
    var all = false

    @JvmField
    var forecast: ForecastTable? = null

    @JvmField
    var switched = false
}
