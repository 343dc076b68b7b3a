package yo.lib.mp.model.location

/** What changed in a location a view follows: switched, the place it stands for. */
class LocationDelta {
    @JvmField
    var switched = false
}
