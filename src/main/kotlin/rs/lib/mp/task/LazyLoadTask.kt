package rs.lib.mp.task

import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

/**
 * Runs a task that is made only when this one starts: the factory makes it on the given thread,
 * where it then runs. This task finishes as that one did, on its own thread.
 */
class LazyLoadTask(private val thread: ThreadController, private val factory: () -> LoadTask) : LoadTask() {
    @Volatile
    private var task: LoadTask? = null

    override fun doStart() {
        thread.post {
            // Cancelled before the thread ran this block: no task is made.
            if (!isFinished) {
                val t = factory()
                task = t
                // The inner task finishes on its own thread; its result is brought back to this
                // task's controller.
                t.onFinishSignal.add(EventListener { threadController.post { onTaskFinish(t) } })
                t.start()
            }
        }
    }

    private fun onTaskFinish(t: LoadTask) {
        // This task already finished, for instance cancelled from outside, so the inner result is
        // dropped.
        if (isFinished) return
        val error = t.error
        when {
            t.isCancelled -> cancel()
            error != null -> errorFinish(error)
            else -> done()
        }
    }

    override fun doCancel() {
        // Not made yet: the posted block will find this task finished and make none.
        val t = task ?: return
        thread.post { t.cancel() }
    }
}
