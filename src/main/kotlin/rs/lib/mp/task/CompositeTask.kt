package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/**
 * Runs child tasks and finishes when all of them have finished. A child added as "successive"
 * starts only after every child added before it has finished; a "parallel" child starts at once.
 * A child's error finishes the whole task unless the child was added with canFail. A watcher
 * never finishes on its own: it runs the children it is given and passes their errors on.
 */
open class CompositeTask : LoadTask() {

    private class Entry(val task: LoadTask, val canFail: Boolean, val successive: Boolean)

    private val entries = ArrayList<Entry>()

    var isWatcher = false

    /** Children added before doStart (in doInit) start with it, not while the rest are added. */
    private var isStartDone = false

    val children: List<LoadTask>
        get() = entries.map { it.task }

    private val childFinishListener = EventListener<TaskEvent> { e -> onChildFinish(e!!) }

    @JvmOverloads
    fun add(task: LoadTask, canFail: Boolean = false, mode: String = PARALLEL) {
        // Any mode other than SUCCESSIVE, including an unknown string, makes a parallel child.
        entries.add(Entry(task, canFail, mode == SUCCESSIVE))
        // Before doStart the child waits to be started with the rest; after it, the child starts
        // now unless something successive blocks it.
        if (isRunning && isStartDone) startDueChildren()
    }

    /** The task is no longer waited for; a running task finishes when the rest have. */
    fun removeChild(task: LoadTask) {
        task.onFinishSignal.remove(childFinishListener)
        entries.removeAll { it.task === task }
        finishIfComplete()
    }

    override fun doStart() {
        isStartDone = true
        startDueChildren()
        finishIfComplete()
    }

    override fun doCancel() {
        // Iterates over a copy, as a cancelled child's listeners may change the list.
        for (entry in ArrayList(entries)) {
            entry.task.onFinishSignal.remove(childFinishListener)
            if (entry.task.isRunning) entry.task.cancel()
        }
    }

    override fun doRetry(hard: Boolean) {
        for (entry in ArrayList(entries)) {
            val task = entry.task
            // Only children that failed run again; cancelled or successful ones stay finished.
            if (task.isFinished && task.error != null) {
                task.onFinishSignal.add(childFinishListener)
                // Always a retry for the child; this task's `hard` is passed on as isUserAction.
                task.retry(true, hard)
            }
        }
        finishIfComplete()
    }

    private fun startDueChildren() {
        var blocked = false
        for (entry in ArrayList(entries)) {
            val task = entry.task
            // The first successive child with an unfinished child before it stops the walk, so
            // every child after it, parallel ones too, waits as well.
            if (entry.successive && blocked) break
            // A child started before it was added is waited for too.
            if (!task.isFinished) task.onFinishSignal.add(childFinishListener)
            if (!task.isStarted) task.start()
            // Any unfinished child blocks the successive children after it, whatever its own mode.
            if (!task.isFinished) blocked = true
        }
    }

    private fun onChildFinish(e: TaskEvent) {
        val task = e.task
        // Removed because the child has finished; doRetry adds it back for a child it runs again.
        task.onFinishSignal.remove(childFinishListener)
        // A child removed with removeChild is ignored.
        val entry = entries.firstOrNull { it.task === task } ?: return
        // Once this task has finished, for instance on an earlier child's error, later children
        // are not acted on.
        if (!isRunning) return
        if (task.error != null && !entry.canFail) {
            if (isWatcher) {
                // A watcher passes the error on and keeps running the other children.
                retranslateOnError(e)
            } else {
                errorFinish(task.error!!)
                return
            }
        }
        startDueChildren()
        updateProgress()
        finishIfComplete()
    }

    private fun updateProgress() {
        val counted = entries.filter { it.task.isProgressable }
        // Only progressable children count; e.g. 2 of 5 finished gives progress(2, 5).
        progress(counted.count { it.task.isFinished }.toLong(), counted.size.toLong())
    }

    private fun finishIfComplete() {
        if (isWatcher || !isRunning) return
        // True for an empty list too, so a task with no children finishes at doStart.
        if (entries.all { it.task.isFinished }) done()
    }

    companion object {
        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"
    }
}
