package core.android.task

/** Runs a task for each item of a list, in order. */
object ListProcessor {
    @JvmStatic
    fun <T> forEach(items: List<T>, task: ItemTask<T>) {
        // The loop runs over a copy, so the task may change the list safely; one task object
        // serves every item.
        for (item in ArrayList(items)) {
            task.current = item
            task.run()
        }
    }

    /** The work for one item; run() reads it with getItem(). */
    abstract class ItemTask<T> {
        internal var current: T? = null

        @Suppress("UNCHECKED_CAST")
        fun getItem(): T = current as T

        abstract fun run()
    }
}
