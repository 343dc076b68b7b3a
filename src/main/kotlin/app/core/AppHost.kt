package app.core

import android.content.Context
import rs.lib.mp.AppContext
import rs.lib.mp.thread.ThreadController

/**
 * The app-wide host: the main thread's controller. Set up once at app start.
 */
class AppHost(@JvmField val mainThread: ThreadController) {
    /** The app's Android context. */
    val context: Context
        get() = AppContext.instance.context

    companion object {
        @JvmStatic
        lateinit var instance: AppHost
    }
}
