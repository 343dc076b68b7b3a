package app.core

import rs.lib.mp.thread.ThreadController

/**
 * The app-wide host: the main thread's controller. Set up once at app start.
 */
class AppHost(@JvmField val mainThread: ThreadController) {

    companion object {
        @JvmStatic
        lateinit var instance: AppHost
    }
}
