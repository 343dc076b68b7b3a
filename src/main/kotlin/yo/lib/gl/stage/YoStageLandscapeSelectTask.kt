package yo.lib.gl.stage

import android.net.Uri
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask

/**
 * Puts a landscape on a YoStage: loads it by its id and, once it has loaded, makes it the stage's
 * landscape. Photo landscapes (of the landscape server, in a file or a folder, or behind a content
 * URI) load through PhotoLandscapeLoadTask; another id ends the task with an error.
 */
class YoStageLandscapeSelectTask(private val yoStage: YoStage, val landscapeId: String) : CompositeTask() {
    private var loadTask: LandscapeLoadTask? = null

    init {
        name = "YoStageLandscapeSelectTask, id=$landscapeId"
    }

    override fun doInit() {
        val id = landscapeId
        if (!LandscapeInfo.isRemote(id) && !LandscapeInfo.isLocal(id) && !LandscapeInfo.isContentUrl(id)) {
            errorFinish(RsError("error", "Unknown landscape", "id=$id"))
            return
        }
        val task = PhotoLandscapeLoadTask(yoStage, Uri.parse(id))
        loadTask = task
        add(task)
    }

    override fun doFinish(e: TaskEvent) {
        if (isSuccess) yoStage.landscape = loadTask!!.landscape
    }
}
