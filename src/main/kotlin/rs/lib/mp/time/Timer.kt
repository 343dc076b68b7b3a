/*
 * Repeats a delayed tick through the controller that is current when start() runs, or the main one
 * if there is none. Each tick reschedules itself until repeatCount is reached, and stop() cancels
 * the pending tick.
 */
package rs.lib.mp.time

import rs.lib.mp.Threads
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

/**
 * Ticks every `delay` ms on the thread that started it, `repeatCount` times (0 means without end).
 */
class Timer @JvmOverloads constructor(private var delay: Long, val repeatCount: Int = 0) {
    val onTick = Signal<Event>()

    fun getDelay(): Long = delay

    fun setDelay(ms: Long) {
        delay = ms
    }

    var isRunning = false
        private set

    var currentCount = 0
        private set

    private var controller: ThreadController? = null

    /**
     * One fixed lambda is queued every time, so stop() can pass the same reference to
     * removeCallbacks.
     */
    private val tick: () -> Unit = {
        if (isRunning) {
            currentCount++
            if (repeatCount != 0 && currentCount >= repeatCount) isRunning = false
            else schedule()
            // Dispatching after rescheduling lets a listener call stop() to cancel the next tick.
            onTick.dispatch(Event("tick"))
        }
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        controller = Threads.getCurrentController() ?: Threads.getMainController()
        schedule()
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        controller?.removeCallbacks(tick)
    }

    fun setPlay(play: Boolean) {
        if (play) start() else stop()
    }

    /** Stops and counts again from zero. */
    fun reset() {
        stop()
        currentCount = 0
    }

    fun dispose() {
        stop()
        onTick.removeAll()
    }

    private fun schedule() {
        controller!!.queueDelayed(tick, delay)
    }
}
