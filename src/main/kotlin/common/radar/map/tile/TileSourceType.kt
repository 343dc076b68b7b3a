package common.radar.map.tile

/** Where the radar images come from, as the server's capabilities name it. */
enum class TileSourceType(val id: String) {
    NWS_RADAR("nws"), FORECA("foreca");

    companion object {
        /**
         * A missing or unknown source id falls back to the default type.
         */
        fun fromId(id: String?): TileSourceType = values().firstOrNull { it.id == id } ?: FORECA
    }
}
