package rs.lib.mp.locale

/**
 * Turns the app's English UI texts into the user's language. There are no translations here, so
 * each text is shown as written.
 */
object Localizer {
    /** Text is rasterized as whole strings rather than glyph by glyph. */
    @JvmField
    var renderWholeText = false

    /** The language is written right to left. */
    @JvmField
    var isRtl = false

    @JvmStatic
    fun get(text: String): String = text
}
