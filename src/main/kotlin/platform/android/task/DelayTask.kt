/*
 * Queues startTask on the thread controller for delayMs, then starts the wrapped task and ends as
 * it ends: cancelled, with its error, or done.
 */
package platform.android.task

import rs.lib.mp.event.EventListener
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.TaskEvent

/** Starts a task after a delay in milliseconds, and finishes as it did. */
class DelayTask(private val delayMs: Long, private val task: LoadTask) : LoadTask() {
    private val startTask: () -> Unit = {
        if (!isFinished) {
            task.onFinishSignal.add(onTaskFinish)
            task.start()
        }
    }

    private val onTaskFinish = EventListener<TaskEvent> {
        val error = task.error
        when {
            isFinished -> Unit
            task.isCancelled -> cancel()
            error != null -> errorFinish(error)
            else -> done()
        }
    }

    init {
        name = "DelayTask, delayMs=$delayMs, task=$task"
    }

    override fun doStart() {
        threadController.queueDelayed(startTask, delayMs)
    }

    override fun doCancel() {
        threadController.removeCallbacks(startTask)
        // Unhooked first, so cancelling the wrapped task below does not call onTaskFinish.
        task.onFinishSignal.remove(onTaskFinish)
        if (task.isRunning) task.cancel()
    }
}
