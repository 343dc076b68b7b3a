package lib.landscape.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import app.task.ThreadTask
import rs.lib.mp.AppContext
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.LandscapeInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Makes a landscape's thumbnail from its archive: the photo of the landscape file (a zip, by a file
 * or content address) cropped to the middle and scaled to the size, written as a JPEG into the
 * storage folder. execute(landscape address, width px, height px) starts it on its own thread;
 * onThumbnailReady then gets the file, or null when the archive has no photo or can't be read.
 */
class ThumbnailCreateTask : ThreadTask<File>() {
    val onThumbnailReady = Signal<File>()
    private lateinit var info: LandscapeInfo
    private lateinit var storage: File
    private lateinit var params: Array<out String>

    fun setLandscapeInfo(info: LandscapeInfo) {
        this.info = info
    }

    fun setStorage(storage: File) {
        this.storage = storage
    }

    fun execute(vararg params: String) {
        this.params = params
        start()
    }

    override fun doRun() {
        try {
            // The params are the address, width and height. A missing photo ends in the
            // IOException branch, so the result stays unset.
            val photo = readPhoto(Uri.parse(params[0])) ?: throw IOException("No ${LandscapeInfo.PHOTO_FILE_NAME} in ${params[0]}")
            val width = params[1].toInt()
            val height = params[2].toInt()
            // The middle of the photo with the thumbnail's proportions.
            val scale = minOf(photo.width / width.toFloat(), photo.height / height.toFloat())
            val w = (width * scale).toInt()
            val h = (height * scale).toInt()
            val source = Rect((photo.width - w) / 2, (photo.height - h) / 2, (photo.width + w) / 2, (photo.height + h) / 2)
            val thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Filtering smooths the downscale.
            Canvas(thumbnail).drawBitmap(photo, source, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
            val file = getThumbnailFile(storage, checkNotNull(info.id))
            checkNotNull(file.parentFile).mkdirs()
            FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(file)
        } catch (e: IOException) {
            // Only IO failures end here.
            myThreadError = RsError("error", "Thumbnail not made", e.message)
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Dispatched on every finish, whether or not a file was made.
        onThumbnailReady.dispatch(result)
    }

    private fun readPhoto(uri: Uri): Bitmap? {
        // Opens file and content addresses alike; null means nothing could be opened.
        val stream = AppContext.instance.context.contentResolver.openInputStream(uri) ?: return null
        ZipInputStream(stream).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: return null
                // Matched by name alone, so the first photo in any folder of the archive is used;
                // decodeStream reads only this entry's bytes.
                if (entry.name.substringAfterLast('/') == LandscapeInfo.PHOTO_FILE_NAME) return BitmapFactory.decodeStream(zip)
            }
        }
    }

    /**
     * Named by the id's hash in hex, e.g. hash 255 gives "ff" plus the suffix.
     */
    companion object {
        /** Where the thumbnail of the landscape is kept in the storage folder. */
        @JvmStatic
        fun getThumbnailFile(storage: File, landscapeId: String): File =
            File(storage, Integer.toHexString(landscapeId.hashCode()) + LandscapeInfo.THUMBNAIL_FILE_SUFFIX)
    }
}
