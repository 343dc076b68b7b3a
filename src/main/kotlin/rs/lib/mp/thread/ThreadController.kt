/*
 * Runs work on one thread: callers post or queue lambdas onto it, and the post overloads without a
 * body fall back to queue.
 */
package rs.lib.mp.thread

import rs.lib.mp.RsRunnable
import rs.lib.mp.event.Signal
import rs.lib.mp.time.TimeSource

/**
 * Runs work on one thread.
 */
interface ThreadController {
    fun assertThread()
    fun isValidThread(): Boolean
    fun isInitialized(): Boolean
    fun getMainTime(): TimeSource
    fun getBackgroundTime(): TimeSource
    fun getOnQueueProcessed(): Signal<*>?
    fun getScheduler(): Scheduler
    fun removeCallbacks(lambda: () -> Unit)
    fun post(runnable: RsRunnable)
    fun runOrQueue(lambda: () -> Unit)
    fun queue(lambda: () -> Unit)
    fun queueDelayed(lambda: () -> Unit, delay: Long)

    /**
     * Lambda and Runnable posts default to queue; only the RsRunnable overload is left to each
     * implementation.
     */
    fun post(lambda: () -> Unit) = queue(lambda)

    fun post(runnable: Runnable) = queue { runnable.run() }
}
