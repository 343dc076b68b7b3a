package rs.lib.mp.locale

/**
 * Turns the app's English UI texts into the user's language. There are no translations here, so
 * each text is shown as written.
 */
object Localizer {
    @JvmStatic
    fun get(text: String): String = text
}
