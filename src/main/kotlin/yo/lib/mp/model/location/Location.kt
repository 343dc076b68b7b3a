package yo.lib.mp.model.location

/** One location a client follows (the client's name tells whose it is), by its id. */
class Location(private val locationManager: LocationManager, val clientName: String) {
    private var id: String? = null

    fun setId(id: String?) {
        this.id = id
    }

    /** The location's info, null while it is unknown. */
    fun getInfo(): LocationInfo? = Location2.get(locationManager.resolveId(id))
}
