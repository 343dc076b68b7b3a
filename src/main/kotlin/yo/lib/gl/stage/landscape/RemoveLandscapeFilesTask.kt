package yo.lib.gl.stage.landscape

import app.task.ThreadTask
import landscape.url.LandscapeUrls
import rs.lib.mp.RsError
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import java.io.File

/** Deletes the files of a landscape of the landscape server from its local folder, on a thread of its own. */
class RemoveLandscapeFilesTask(private val landscapeId: String) : ThreadTask<Unit>() {
    init {
        name = "RemoveLandscapeFilesTask, id=$landscapeId"
    }

    override fun doRun() {
        val dir = File(LandscapeUrls.getLocalLandscapePath(PhotoLandscape.parseShortId(landscapeId)))
        // deleteRecursively returns false when anything stayed; a folder that is not there counts
        // as deleted.
        if (!dir.deleteRecursively()) myThreadError = RsError("error", "Can't delete $dir")
    }
}
