package yo.lib.gl.stage.landscape

import app.core.landscape.builtin.NativeLandscapeId
import rs.lib.mp.RsError
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.YoStage

/**
 * Loads a landscape built into the app: makes one of its info's landscape class, with its art in
 * the assets folder landscape/<name> (the last part of its id), and runs its preload.
 */
class NativeLandscapeLoadTask(stage: YoStage, landscapeId: String) : LandscapeLoadTask(stage, landscapeId) {
    init {
        name = "NativeLandscapeLoadTask, id=$landscapeId"
    }

    override fun doInit() {
        val info = NativeLandscapeId.createLandscapeInfo("landscape", landscapeId)
        val landscapeClass = info?.landscapeClass
        // An id whose info has no landscape class is not built in.
        if (landscapeClass == null) {
            errorFinish(RsError("error", "Landscape not built in", "id=$landscapeId"))
            return
        }
        val landscape = landscapeClass.newInstance()
        landscape.init(myYoStage, info)
        // The folder is the id after its last dot, or the whole id without a dot: "x.y.z" gives
        // landscape/z.
        landscape.assetsDir = "landscape/" + landscapeId.substringAfterLast('.')
        add(landscape.createPreloadTask(myYoStage), false)
        // The landscape is set before its preload ends, so doFinish can dispose it on cancel.
        this.landscape = landscape
    }

    override fun doFinish(e: TaskEvent) {
        // A cancelled load disposes the landscape, so a half-loaded one is never handed on.
        if (isCancelled) {
            landscape?.dispose()
            landscape = null
        }
    }
}
