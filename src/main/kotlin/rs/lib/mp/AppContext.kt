package rs.lib.mp

import android.content.Context

/**
 * The app's Android context, set at app start.
 */
class AppContext private constructor() {
    /**
     * Reading it before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    companion object {
        @JvmField
        val instance = AppContext()
    }
}
