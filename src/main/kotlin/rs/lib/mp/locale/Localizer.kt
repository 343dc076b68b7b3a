package rs.lib.mp.locale

/**
 * Turns the app's English UI texts into the user's language. There are no translations here, so
 * each text is shown as written.
 */
object Localizer {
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
