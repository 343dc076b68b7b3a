package yo.host.render

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.TaskEvent

/**
 * Runs the load tasks of a scene. The scene starts its host once its wait screen has faded out: a
 * task added to wait for the fade-out starts then, any other at once (a task already started is
 * only followed). onRenderRequest asks for a frame when a task finishes, so its work is drawn;
 * onStateChange tells the host started.
 */
class SceneHost {
    @JvmField
    val onStateChange = Signal<Event>()

    @JvmField
    val onRenderRequest = Signal<Event>()

    var isStarted = false
        private set

    private val waiting = ArrayList<LoadTask>()

    private val onTaskFinish = EventListener<TaskEvent> { onRenderRequest.dispatch(Event(Event.CHANGE)) }

    fun start() {
        if (isStarted) return
        // Set before dispatching, so a listener that adds a task has it run at once instead of
        // queued.
        isStarted = true
        onStateChange.dispatch(Event(Event.CHANGE))
        // Copied and cleared before running, so the waiting list is not changed while it is
        // walked.
        val tasks = ArrayList(waiting)
        waiting.clear()
        tasks.forEach { run(it) }
    }

    fun addTask(task: LoadTask, waitFadeOut: Boolean) {
        if (waitFadeOut && !isStarted) waiting.add(task) else run(task)
    }

    fun dispose() {
        waiting.clear()
        onStateChange.removeAll()
        onRenderRequest.removeAll()
    }

    private fun run(task: LoadTask) {
        // A finished task gets no listener, because its finish would never fire again.
        if (task.isFinished) return
        task.onFinishSignal.add(onTaskFinish)
        // A task already started is only followed, never started a second time.
        if (!task.isStarted) task.start()
    }
}
