package rs.lib.mp.locale

/**
 * Turns the app's English UI texts into the user's language. There are no translations here, so
 * each text is shown as written.
 */
object Localizer {
    /** For listeners to the language; this build has one language, so it never fires. */
    @JvmField
    val localeChangeEvent = rs.lib.mp.event.Signal<rs.lib.mp.event.Event>()

    /** Text is rasterized as whole strings rather than glyph by glyph. */
    @JvmField
    var renderWholeText = false

    /** The language is written right to left. */
    @JvmField
    var isRtl = false

    /**
     * Returns the text unchanged, as there are no translations; format and getSystemSettingsName
     * pass their texts through here too.
     */
    @JvmStatic
    fun get(text: String): String = text

    /** The user's locale, written as Java writes it (en_US). */
    @JvmStatic
    fun getLocale(): String = java.util.Locale.getDefault().toString()

    /** The language of a locale (en for en_US), as the servers take it. */
    @JvmStatic
    fun toLanguageCode(locale: String): String = locale.substringBefore('_')

    /** What the system's settings are called. */
    @JvmStatic
    fun getSystemSettingsName(): String = get("Settings")

    /** The text with {0}, {1}, ... replaced by the arguments. */
    @JvmStatic
    fun format(text: String, vararg args: Any?): String {
        // The text is looked up first, so the placeholders replaced are those of the text as
        // shown.
        var s = get(text)
        // Each {i} is replaced wherever it appears, and a null argument writes "null"; e.g.
        // format("{0} of {1}", 3, 5) gives "3 of 5".
        args.forEachIndexed { i, arg -> s = s.replace("{$i}", arg.toString()) }
        return s
    }
}
