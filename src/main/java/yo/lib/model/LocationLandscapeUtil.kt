/*
 * Reports and clears the notified state of the landscapes listed in a location's server info,
 * looking each one up in LandscapeInfoCollection by its landscape URL. Both functions must run on
 * the main thread and walk the list the same way, so after markAllLandscapesNotified the find call
 * returns nothing for the same location.
 */
package yo.lib.model

import java.util.ArrayList

import rs.lib.mp.Threads

import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.Location2
import landscape.url.LandscapeUrls

object LocationLandscapeUtil {

    /**
     * Finds landscape IDs that need notification (are not yet notified) for the given location.
     */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        Threads.getMainController().assertThread()
        if (locationId == null) return emptyArray()

        val items = Location2.requireInfo(locationId).serverInfo.landscapes
        if (items == null || items.isEmpty()) return emptyArray()

        val result = ArrayList<String>()
        for (item in items) {
            // Each listed item must carry a landscape id; a missing id throws instead of being
            // skipped.
            val landscapeId = item.landscapeId ?: throw IllegalStateException("Required value was null.")
            val info = LandscapeInfoCollection.get(LandscapeUrls.getLandscapeUrl(landscapeId))
            // Ids with no info in the collection are left out, so the result may be shorter than
            // the server list.
            if (info != null && !info.isNotified) {
                result.add(landscapeId)
            }
        }
        return result.toTypedArray()
    }

    /**
     * Marks all landscapes for the given location as notified.
     */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        Threads.getMainController().assertThread()
        if (locationId == null) return

        val items = Location2.requireInfo(locationId).serverInfo.landscapes
        if (items == null || items.isEmpty()) return

        for (item in items) {
            val landscapeId = item.landscapeId ?: throw IllegalStateException("Required value was null.")
            val info = LandscapeInfoCollection.get(LandscapeUrls.getLandscapeUrl(landscapeId))
            if (info != null && !info.isNotified) {
                info.isNotified = true
                info.apply()
            }
        }
        // Each changed info is applied on its own inside the loop, then the collection as a whole
        // is applied once.
        LandscapeInfoCollection.apply()
    }
}
