package rs.lib.util

import rs.lib.mp.Features

object Utils {
    /** Throws IllegalStateException with the message when the condition is false. */
    @JvmStatic
    fun check(condition: Boolean, message: String) {
        // The message is built before the call, even when the condition holds.
        if (!condition) throw IllegalStateException(message)
    }

    /** A null object throws IllegalStateException in debug builds; callers handle it otherwise. */
    @JvmStatic
    fun assertNotNull(obj: Any?, message: String) {
        // Release builds never throw here.
        if (obj == null && Features.isDebug) throw IllegalStateException(message)
    }
}
