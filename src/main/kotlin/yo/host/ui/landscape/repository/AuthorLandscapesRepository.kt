package yo.host.ui.landscape.repository

import rs.lib.mp.Threads
import yo.host.ui.landscape.model.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.landscape.LandscapeRepository
import java.io.File

/** The landscapes the user made: their files on the device. */
object AuthorLandscapesRepository {
    /** Deletes the landscape's file (off the main thread), then drops the landscape from the app. */
    @JvmStatic
    fun delete(item: LandscapeViewItem, callback: (Boolean) -> Unit) {
        val path = item.landscapeInfo?.localPath
        // Only the file delete runs on this thread. The collection, the repository and the
        // callback are handled on the main thread.
        Thread {
            // A missing local path, or a failed delete, reports false and leaves the landscape in
            // place.
            val deleted = path != null && File(path).delete()
            Threads.getMainController().post {
                if (deleted) {
                    // The landscape is removed from the collection only if it is there.
                    if (LandscapeInfoCollection.has(item.landscapeId)) LandscapeInfoCollection.remove(item.landscapeId)
                    LandscapeRepository().removeLandscape(item.landscapeId)
                }
                callback(deleted)
            }
        }.start()
    }
}
