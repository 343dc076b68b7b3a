package common.android

import android.os.Handler
import android.os.Looper

/**
 * Runs a runnable again after a delay, on the main thread. While disabled, a retry asked for stays
 * pending but does not run; enabling schedules it again.
 */
class RetryWorker(private val runnable: Runnable) {
    var name = "RetryWorker"

    private val handler = Handler(Looper.getMainLooper())
    private var pending = false
    private var enabled = true
    private var disposed = false

    private val fire = Runnable {
        // Cleared before the run, so the runnable may call retry() again.
        pending = false
        runnable.run()
    }

    fun isPending(): Boolean = pending

    fun retry() {
        // Throws IllegalStateException after dispose.
        check(!disposed) { "$name is disposed" }
        pending = true
        // A second retry restarts the wait; it never queues a second run.
        handler.removeCallbacks(fire)
        if (enabled) handler.postDelayed(fire, RETRY_DELAY_MS)
    }

    fun cancel() {
        pending = false
        handler.removeCallbacks(fire)
    }

    fun setEnabled(enabled: Boolean) {
        // Setting the same value does nothing, so a pending retry's delay is not restarted.
        if (this.enabled == enabled) return
        this.enabled = enabled
        handler.removeCallbacks(fire)
        // Enabling restarts the full 30 s delay.
        if (enabled && pending) handler.postDelayed(fire, RETRY_DELAY_MS)
    }

    fun dispose() {
        cancel()
        disposed = true
    }

    companion object {
        const val RETRY_DELAY_MS = 30000L
    }
}
