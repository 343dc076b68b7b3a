package yo.host.ui.landscape.repository

import android.net.Uri
import landscape.url.LandscapeUrls
import lib.landscape.thumbnail.ThumbnailCreateTask
import yo.host.ui.landscape.model.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.skyeraser.core.SkyEraserCore
import java.io.File

object LandscapeViewItemFactory {
    /**
     * The item of a landscape in a list: titled with its name (the last part of its address or of
     * a built-in landscape's id); its thumbnail on the landscape server for a server landscape,
     * none for a built-in one, else the file the editor's storage keeps it in (made from the
     * landscape's archive when missing).
     */
    @JvmStatic
    fun create(categoryId: String, info: LandscapeInfo, skyEraser: SkyEraserCore): LandscapeViewItem {
        // The info must have an id; a landscape without one fails here.
        val landscapeId = checkNotNull(info.id)
        val item = LandscapeViewItem(categoryId, landscapeId)
        item.landscapeInfo = info
        item.isPremium = info.isPremium
        // For example, a native id "x.y.village" is titled "village", and a file "/p/house.zip" is
        // titled "house".
        val name = Uri.parse(landscapeId).lastPathSegment ?: landscapeId
        item.title = if (info.isNative) name.substringAfterLast('.') else File(name).nameWithoutExtension
        item.showTitle = true
        item.thumbnailUrl = when {
            // The server thumbnail is addressed by the short id, not the full landscape id.
            LandscapeInfo.isRemote(landscapeId) -> LandscapeUrls.getThumbnailUrl(item.id)
            info.isNative -> null
            else -> "file://" + ThumbnailCreateTask.getThumbnailFile(skyEraser.getStorage(), landscapeId).absolutePath
        }
        return item
    }
}
