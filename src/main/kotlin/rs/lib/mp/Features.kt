package rs.lib.mp

/**
 * Switches for behaviour that only builds for debugging turn on.
 */
object Features {
    /** Report load errors that are otherwise only handled. */
    @JvmField
    var debugReports = false

    /** Debug checks and logs of the render code. */
    @JvmField
    var isDebug = false

    /** Extra notes to the user about what the app does, for testing. */
    @JvmField
    var verbose = false
}
