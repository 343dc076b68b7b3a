package yo.lib.mp.model.location.season

/**
 * The seasons a landscape can show. A location's server record holds one registry.
 */
class SeasonRegistry {
    companion object {
        const val SPRING = "spring"
        const val SUMMER = "summer"
        const val AUTUMN = "autumn"
        const val WINTER = "winter"

        /**
         * The order of the year, spring first.
         */
        @JvmField
        val ids: List<String> = listOf(SPRING, SUMMER, AUTUMN, WINTER)

        /** Season id to the name shown for it. */
        @JvmField
        val names: Map<String, String> = mapOf(SPRING to "Spring", SUMMER to "Summer", AUTUMN to "Autumn", WINTER to "Winter")

        /**
         * One of ids, so it also has an entry in names.
         */
        @JvmField
        val defaultId = SUMMER

        /** The season chosen where no location is known: none, so the default shows. */
        @JvmField
        val fallbackId: String? = null
    }
}
