/*
 * Resolves a request to a LocationInfo. A location Location2 already holds finishes the task at
 * once; otherwise a LocationInfoDownloadTask runs, and its info or its error becomes this task's
 * result. Cancelling cancels that download.
 */
package yo.lib.mp.model.location

import rs.lib.mp.task.LoadTask

/**
 * A location's info: the one Location2 knows, or else the one the location server gives.
 */
class LocationInfoLoadTask(val request: LocationInfoRequest) : LoadTask() {
    var info: LocationInfo? = null
        private set

    private var downloadTask: LocationInfoDownloadTask? = null

    override fun doStart() {
        val known = Location2.get(request.locationId)
        if (known != null) {
            info = known
            done()
            return
        }
        val task = LocationInfoDownloadTask(request)
        downloadTask = task
        task.onFinishCallback = LoadTask.FinishCallback {
            val error = task.error
            // The callback changes nothing once this task has ended or the download was cancelled,
            // so a late callback cannot finish it twice.
            if (isFinished || task.isCancelled) return@FinishCallback
            if (error != null) {
                errorFinish(error)
            } else {
                info = task.info
                done()
            }
        }
        task.start()
    }

    override fun doCancel() {
        downloadTask?.cancel()
    }
}
