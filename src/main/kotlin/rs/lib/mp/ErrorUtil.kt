package rs.lib.mp

object ErrorUtil {
    /** The error with its stack, for logs and reports. */
    @JvmStatic
    fun describe(t: Throwable): String = t.stackTraceToString()
}
