package rs.lib.mp

/**
 * getCallStack drops its own frame, so the text starts at its caller.
 */
object Diagnostics {
    /** A value that goes with the next error report. */
    @JvmStatic
    fun put(key: String, value: String?) = ErrorReporter.setString(key, value)

    /** The calling thread's stack, one frame a line. */
    @JvmStatic
    fun getCallStack(): String = Throwable().stackTrace.drop(1).joinToString("\n")
}
