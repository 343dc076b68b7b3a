package yo.lib.mp.model.location

/**
 * Country lists by the server's country ids (the first part of a location's server path).
 */
object CountryGroups {
    private val codes = mapOf(
        "6252001" to "us", "6251999" to "ca", "2635167" to "gb", "2921044" to "de", "3017382" to "fr",
        "3175395" to "it", "2510769" to "es", "1861060" to "jp", "2077456" to "au", "2017370" to "ru",
        "690791" to "ua", "630336" to "by", "1522867" to "kz", "3194884" to "me", "6290252" to "rs",
        "1814991" to "cn", "1269750" to "in", "3469034" to "br", "102358" to "sa", "357994" to "eg",
        "294640" to "il", "289688" to "qa", "285570" to "kw", "290291" to "bh", "286963" to "om",
        "248816" to "jo", "99237" to "iq", "2589581" to "dz", "69543" to "ye", "366755" to "sd",
        "2215636" to "ly", "163843" to "sy", "1210997" to "bd"
    )

    /**
     * Every id here is also a key of codes.
     */
    private val weekendFriday = setOf(
        "102358", "357994", "294640", "289688", "285570", "290291", "286963", "248816", "99237",
        "2589581", "69543", "366755", "2215636", "163843", "1210997"
    )

    /**
     * Every id here is also a key of codes; kept raw and formatted on each call.
     */
    private val tier = arrayOf("6252001", "6251999", "2635167", "2921044", "3017382", "1861060", "2077456")

    /** Country id to its two-letter code. */
    @JvmStatic
    fun countryCodes(): Map<String, String> = codes

    /** Countries whose weekend is Friday and Saturday. */
    @JvmStatic
    fun weekendFridayCountryIds(): Set<String> = weekendFriday

    /** Formatted ids of the first-tier countries. */
    @JvmStatic
    fun tierCountryIds(): Array<String> = Array(tier.size) { LocationIds.formatId(tier[it]) }
}
