package rs.lib.mp.action

import rs.lib.mp.RsRunnable
import rs.lib.mp.thread.ThreadController

/**
 * An action run once for the invalidations made before it runs: invalidate() marks it due and
 * has the thread apply it later, apply() runs a due action at once. A later apply of an action
 * already run does nothing. isInvalid() stays true while the action runs; an invalidation made
 * while it runs makes it due again.
 */
class DelayAction(private val runnable: RsRunnable, val name: String, private val thread: ThreadController) {
    private var invalid = false
    private var running = false
    private var invalidatedWhileRunning = false

    fun isInvalid(): Boolean = synchronized(this) { invalid }

    fun invalidate() {
        synchronized(this) {
            // While running, only a flag is set and nothing is posted; the finally block in
            // apply() invalidates again once the run ends.
            if (running) {
                invalidatedWhileRunning = true
                return
            }
            invalid = true
        }
        // Posted outside the lock. Several invalidations post several applies; those after the
        // first find it valid and return.
        thread.post { apply() }
    }

    fun apply() {
        synchronized(this) {
            if (!invalid || running) return
            running = true
        }
        try {
            runnable.run()
        } finally {
            val again = synchronized(this) {
                running = false
                invalid = false
                invalidatedWhileRunning.also { invalidatedWhileRunning = false }
            }
            if (again) invalidate()
        }
    }

    override fun toString(): String = "DelayAction($name)"
}
