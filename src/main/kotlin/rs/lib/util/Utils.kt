package rs.lib.util

import rs.lib.mp.Features

object Utils {
    /** Throws IllegalStateException with the message when the condition is false. */
    @JvmStatic
    fun check(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }

    /** In debug builds a null value throws IllegalStateException with the message; callers handle null after it. */
    @JvmStatic
    fun assertNotNull(value: Any?, message: String) {
        if (value == null && Features.isDebug) throw IllegalStateException(message)
    }
}
