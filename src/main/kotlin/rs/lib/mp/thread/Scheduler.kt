package rs.lib.mp.thread

/**
 * Timed work of one thread controller; disposed with the controller.
 */
class Scheduler(val controller: ThreadController) {
    /**
     * Set once by dispose() and never cleared.
     */
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
