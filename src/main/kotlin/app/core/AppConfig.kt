package app.core

/**
 * App-wide switches.
 */
object AppConfig {
    /** Home locations always show the home landscape. */
    @JvmField
    var forceHomeLandscape = false
}
