package app.core

/**
 * App-wide switches.
 */
object AppConfig {
    /** The screen's smaller side is under 600dp: the UI takes its phone sizes. */
    @JvmField
    val isPhone = android.content.res.Resources.getSystem().configuration.smallestScreenWidthDp < 600

    /** The forecast panel outlines the focused day while it has key focus. */
    @JvmField
    var hasDayOutline = true

    /** The time bar's cursor draws a glow under its body instead of a dot. */
    @JvmField
    var isGlowEnabled = false

    /** The time bar's hour labels may stand close together. */
    @JvmField
    var denseTimeMarks = false

    /** Home locations always show the home landscape. */
    @JvmField
    var forceHomeLandscape = false
}
