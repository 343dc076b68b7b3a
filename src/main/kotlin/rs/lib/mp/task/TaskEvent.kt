/*
 * The event a LoadTask dispatches on its start, progress, error and finish signals; its type is
 * one of the constants below, and task is the sender.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

class TaskEvent(type: String, val task: LoadTask) : Event(type) {
    /** A listener has handled the task's error. */
    var isConsumed = false
        private set

    fun consume() {
        isConsumed = true
    }

    companion object {
        const val START = "start"
        const val PROGRESS = "progress"
        const val ERROR = "error"
        const val FINISH = "finish"
    }
}
