package yo.lib.mp.model.location

/**
 * The pending changes of a LocationInfo, dispatched by its onChange when apply() flushes them.
 */
class LocationInfoDelta(val id: String?) {
    /**
     * The id may be null. Location2 then finds no info and writes nothing.
     */
    var changed = false

    @JvmField
    var stationChanged = false

    fun setStationChanged(value: Boolean) {
        stationChanged = value
    }
}
