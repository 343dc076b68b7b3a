package common.radar.map.tile

/** The kind of region a location is in, which decides the radar the server offers. */
enum class LocationCategory(val id: String) {
    /**
     * id is the value sent as the category parameter of the capabilities request.
     */
    UNITED_STATES("us"), WORLD("world")
}

object LocationCategories {
    /** An unknown id counts as the United States, the default category. */
    @JvmStatic
    fun fromId(id: String?): LocationCategory =
        LocationCategory.values().firstOrNull { it.id == id } ?: LocationCategory.UNITED_STATES
}
