package rs.lib.util

object Utils {
    /** Throws IllegalStateException with the message when the condition is false. */
    @JvmStatic
    fun check(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }
}
