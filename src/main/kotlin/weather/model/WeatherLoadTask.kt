/*
 * Joins or starts a WeatherDownloadTask found through WeatherHost.tasks and finishes with that
 * download's outcome. doStart subscribes to the download's finish signal either way. Only the task
 * that created the download starts it, may cancel it and writes its result or error into the
 * request's record. A task that joined another's download finishes in step with it but leaves the
 * record to the owner.
 */
package weather.model

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.TaskEvent

/**
 * Loads the weather of a request into its WeatherHost record. When the same weather is being
 * downloaded already, it waits for that download instead of starting another.
 */
class WeatherLoadTask(val request: WeatherRequest) : LoadTask() {
    private var download: WeatherDownloadTask? = null
    private var ownsDownload = false
    private val onDownloadFinish = EventListener<TaskEvent> { onDownloadFinish() }

    init {
        name = "WeatherLoadTask, request=$request"
    }

    override fun doStart() {
        val running = WeatherHost.tasks.find(request.locationId, request.requestId, request.resolvedId)
        val task = running ?: WeatherDownloadTask(request)
        download = task
        task.onFinishSignal.add(onDownloadFinish)
        if (running != null) return
        ownsDownload = true
        if (request.downloadDelay > 0) {
            // The delayed start is skipped when this task has finished meanwhile, for instance
            // through cancel, so a cancelled load never begins its download.
            threadController.queueDelayed({ if (!isFinished) task.start() }, request.downloadDelay)
        } else {
            task.start()
        }
    }

    override fun doCancel() {
        val task = download ?: return
        task.onFinishSignal.remove(onDownloadFinish)
        // A joined download belongs to its starter, so cancelling here only stops listening and
        // leaves it running for the other loads.
        if (ownsDownload) task.cancel()
    }

    private fun onDownloadFinish() {
        val task = download!!
        task.onFinishSignal.remove(onDownloadFinish)
        val record = WeatherHost.getInstance().findRecord(request, true)!!
        val error = task.error
        when {
            task.isCancelled -> cancel()
            error != null -> {
                if (ownsDownload) record.state.error = error
                errorFinish(error)
            }
            else -> {
                if (ownsDownload) record.onLoad(request, task.json as JsonObject)
                done()
            }
        }
    }
}
