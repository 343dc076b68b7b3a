package rs.lib.mp

/**
 * Switches for behaviour that only builds for debugging turn on.
 */
object Features {
    /** Report load errors that are otherwise only handled. */
    @JvmField
    var debugReports = false

    /** A debug build: unexpected states throw instead of being logged. */
    @JvmField
    var isDebug = false
}
