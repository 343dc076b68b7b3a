package yo.lib.mp.model.location

/**
 * Location ids are the server's place numbers. The normalized form is the bare number; the
 * formatted form carries the "gn:" prefix.
 */
object LocationIds {
    private const val PREFIX = "gn:"

    @JvmStatic
    fun normalize(id: String?): String? {
        if (id == null) return null
        // Blanks and one leading "gn:" are removed: " gn:123 " becomes "123", and "123" stays
        // "123".
        val s = id.trim()
        return if (s.startsWith(PREFIX)) s.substring(PREFIX.length) else s
    }

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? = normalize(id)

    /**
     * Normalizing first keeps the prefix single: "gn:5" and "5" both give "gn:5".
     */
    @JvmStatic
    fun formatId(id: String): String = PREFIX + normalize(id)

    /** The id as the user is shown it, "" for none. */
    @JvmStatic
    fun formatForDisplay(id: String?): String = if (id == null) "" else formatId(id)
}
