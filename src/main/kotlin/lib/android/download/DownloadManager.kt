package lib.android.download

import rs.lib.mp.task.LoadTask

/**
 * Keeps the file downloads that run: a download is enqueued as it starts and leaves when it
 * finishes. The prepare task, run before a download, finishes when the manager is ready, which it
 * is from the start.
 */
class DownloadManager private constructor() {
    private val downloads = ArrayList<FileDownloadTask>()

    fun enqueue(task: FileDownloadTask) {
        synchronized(downloads) { downloads.add(task) }
        // Both changes to the list lock it, as a task may finish on another thread.
        task.onFinishSignal.add { synchronized(downloads) { downloads.remove(task) } }
    }

    fun getPrepareTask(): LoadTask = object : LoadTask() {
        override fun doStart() {
            // Finishes at once, as there is nothing to prepare.
            done()
        }
    }

    companion object {
        private val instance = DownloadManager()

        @JvmStatic
        fun getInstance(): DownloadManager = instance
    }
}
