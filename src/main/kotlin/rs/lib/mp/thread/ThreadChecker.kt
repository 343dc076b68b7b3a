package rs.lib.mp.thread

import rs.lib.mp.Threads

/**
 * The main thread is the thread of Threads' main controller.
 */
object ThreadChecker {
    /** Throws when called off the main thread. */
    @JvmStatic
    fun assertMainThread() = Threads.getMainController().assertThread()
}
