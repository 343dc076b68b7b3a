/*
 * Gives a throwable's full stack trace, with its causes, as one string.
 */
package rs.lib.mp

object ThrowableUtil {
    @JvmStatic
    fun getStackTraceText(t: Throwable): String = t.stackTraceToString()
}
