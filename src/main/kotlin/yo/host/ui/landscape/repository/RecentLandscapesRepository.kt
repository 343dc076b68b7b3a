package yo.host.ui.landscape.repository

import yo.host.ui.landscape.model.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

/** The landscapes the user used lately: those with the time of their last use (timestamp). */
object RecentLandscapesRepository {
    /** Takes the landscape off the recent ones; the change is saved with the landscape. */
    @JvmStatic
    fun delete(item: LandscapeViewItem, callback: (Boolean) -> Unit) {
        val info = LandscapeInfoCollection.get(item.landscapeId)
        if (info == null) {
            callback(false)
            return
        }
        // A timestamp of 0 takes the landscape off the recent ones; apply saves the change. An
        // unknown landscape reports false and changes nothing.
        info.timestamp = 0
        LandscapeInfoCollection.apply()
        callback(true)
    }
}
