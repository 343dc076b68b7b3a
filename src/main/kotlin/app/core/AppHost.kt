package app.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import rs.lib.mp.AppContext
import rs.lib.mp.thread.ThreadController

/**
 * The app-wide host: the main thread's controller and handler. Set up once at app start.
 */
class AppHost(@JvmField val mainThread: ThreadController) {
    /** The app's Android context. */
    val context: Context
        get() = AppContext.instance.context

    /** Runs what is posted to it on the main thread. */
    val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        @JvmStatic
        lateinit var instance: AppHost
    }
}
