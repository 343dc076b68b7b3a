package rs.lib.mp.task

import app.core.Log
import rs.lib.mp.RsError
import rs.lib.mp.Threads
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

/**
 * A piece of work that starts once and finishes once: done, with an error, or cancelled.
 * It finishes on its thread controller, the controller of the thread that created it.
 */
open class LoadTask {

    fun interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    var name: String? = null

    /**
     * The creating thread's controller, or the main one when that thread has none.
     */
    var threadController: ThreadController = Threads.getCurrentController() ?: Threads.getMainController()

    @JvmField
    val onStartSignal = Signal<TaskEvent>()

    @JvmField
    val onProgressSignal = Signal<TaskEvent>()

    @JvmField
    val onErrorSignal = Signal<TaskEvent>()

    @JvmField
    val onFinishSignal = Signal<TaskEvent>()

    /**
     * Called before onFinishSignal's listeners, so a parent task (a CompositeTask listens to the
     * signal) sees what the callback did, such as a next child it added.
     */
    @JvmField
    var onFinishCallback: FinishCallback? = null

    /** Counts toward the progress of a parent task. */
    var isProgressable = true

    /** The user may retry the task after it failed. */
    var userCanRetryAfterError = false

    var error: RsError? = null

    var errorEvent: TaskEvent? = null

    var units = 0L
        private set

    var totalUnits = 0L
        private set

    var isStarted = false
        private set

    var isRunning = false
        private set

    var isFinished = false
        private set

    var isCancelled = false
        private set

    var isDisposed = false
        private set

    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    fun start() {
        // Starting twice is an error even after the task finished; retry is the way to run it
        // again.
        if (isStarted) throw IllegalStateException("Task started twice, task=$this")
        isStarted = true
        isRunning = true
        onStartSignal.dispatch(TaskEvent(TaskEvent.START, this))
        // doInit may finish the task, for instance with an error; doStart is then skipped.
        doInit()
        if (isFinished) return
        doStart()
    }

    fun cancel() {
        // A finished task cannot be cancelled, and a second cancel does nothing.
        if (isFinished || isCancelled) return
        // Set before doCancel, so subclasses and listeners already see the task as cancelled.
        isCancelled = true
        doCancel()
        finish()
    }

    /** Finishes successfully, dropping an error passed on before. */
    fun done() {
        if (isFinished) return
        error = null
        errorEvent = null
        finish()
    }

    fun errorFinish(e: RsError) {
        // Only the first finish counts; an error arriving after it is dropped.
        if (isFinished) return
        error = e
        val event = TaskEvent(TaskEvent.ERROR, this)
        errorEvent = event
        // Error listeners hear of it before finish listeners.
        onErrorSignal.dispatch(event)
        finish()
    }

    /** Takes on the error of another task and tells this task's error listeners of it. */
    fun retranslateOnError(e: TaskEvent) {
        // This does not finish the task; the error stays until done() clears it.
        error = e.task.error
        val event = TaskEvent(TaskEvent.ERROR, this)
        errorEvent = event
        onErrorSignal.dispatch(event)
    }

    /** Runs a task that finished with an error once more. */
    fun retry(isRetry: Boolean, isUserAction: Boolean) {
        // Only a finished task that was not cancelled can run again.
        if (!isFinished || isCancelled) return
        Log.debug("retry(), task=$this, isRetry=$isRetry, isUserAction=$isUserAction")
        error = null
        errorEvent = null
        // isStarted stays true, so start() still throws; doRetry runs the work again, doStart by
        // default.
        isFinished = false
        isRunning = true
        doRetry(isUserAction)
    }

    fun progress(units: Long, totalUnits: Long) {
        this.units = units
        this.totalUnits = totalUnits
        onProgressSignal.dispatch(TaskEvent(TaskEvent.PROGRESS, this))
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        // A running task is cancelled first, so its finish listeners still hear of it before they
        // are removed.
        if (isRunning) cancel()
        doDispose()
        onStartSignal.removeAll()
        onProgressSignal.removeAll()
        onErrorSignal.removeAll()
        onFinishSignal.removeAll()
        onFinishCallback = null
    }

    private fun finish() {
        // State is set before any hook, so doFinish and every listener see the task finished.
        isRunning = false
        isFinished = true
        val event = TaskEvent(TaskEvent.FINISH, this)
        // Order: the subclass hook, then the callback, then the signal's listeners.
        doFinish(event)
        onFinishCallback?.onFinish(event)
        onFinishSignal.dispatch(event)
    }

    protected open fun log(message: String) {
        Log.debug(message)
    }

    protected open fun doInit() {
    }

    protected open fun doStart() {
    }

    protected open fun doCancel() {
    }

    protected open fun doRetry(hard: Boolean) {
        doStart()
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    protected open fun doDispose() {
    }

    override fun toString(): String = "${javaClass.simpleName}(name=$name)"
}
