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

    @JvmStatic
    fun get(text: String): String = text

    /** The text with {0}, {1}, ... replaced by the arguments. */
    @JvmStatic
    fun format(text: String, vararg args: Any?): String {
        var s = get(text)
        args.forEachIndexed { i, arg -> s = s.replace("{$i}", arg.toString()) }
        return s
    }
}
