package lib.android.download

import rs.lib.mp.RsError
import rs.lib.mp.locale.Localizer
import rs.lib.mp.task.LoadTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a URL to a file with an HTTP GET on a thread of its own; the task finishes on its own
 * thread. The target is the file, or a folder to put the file in under the URL's file name (a
 * target that is a folder already, or whose name is not the URL's file name); `file` is where the
 * download lands. A file that is there already is not downloaded again (one the appdata purge moved
 * to the alternative file is moved back). A failed request or an HTTP status other than 200 ends
 * the task with an RsError and leaves the file as it was.
 */
class FileDownloadTask(val url: String, target: File) : LoadTask() {
    @JvmField
    val file: File

    /**
     * Continues what an earlier download of the file left when the app stopped, asking the
     * server for the rest only; a server that sends the whole file again restarts it.
     */
    @JvmField
    var continueAfterCrash = false

    init {
        // E.g. a/b/map.zip?v=2 gives map.zip.
        val fileName = url.substringBefore('?').substringAfterLast('/')
        // A target named otherwise is taken as a folder, even if it does not exist yet.
        file = if (target.isDirectory || target.name != fileName) File(target, fileName) else target
    }

    private var altFile: File? = null

    /** Where the file may be kept instead, outside the app's files folder. */
    fun setAltFile(file: File) {
        altFile = file
    }

    override fun doStart() {
        val alt = altFile
        if (!file.isFile && alt != null && alt.isFile) {
            // Moved back before the check below, so the restored file counts as downloaded.
            alt.copyTo(file, true)
            alt.delete()
        }
        // An existing file ends the task at once, without any request.
        if (file.isFile) {
            done()
            return
        }
        Thread({
            val error = try {
                download()
                null
            } catch (e: RsError) {
                e
            } catch (e: IOException) {
                RsError("error", Localizer.get("Network error"), "$e, url=$url")
            }
            // The result is handed back to the task's thread; a task that finished meanwhile, e.g.
            // by being cancelled, is left as it is.
            threadController.post {
                if (!isFinished) {
                    if (error != null) errorFinish(error) else done()
                }
            }
        }, "FileDownloadTask").start()
    }

    private fun download() {
        // Written beside the file and renamed when complete, so a broken download leaves no
        // complete-looking file behind.
        val part = File(file.path + ".part")
        val connection = URL(url).openConnection() as HttpURLConnection
        // Asks only for the bytes after those already in the part file, e.g. "bytes=4096-" for a
        // 4096-byte part.
        if (continueAfterCrash && part.isFile) connection.setRequestProperty("Range", "bytes=${part.length()}-")
        try {
            val code = connection.responseCode
            // Any other status leaves the part file untouched.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw RsError("error", Localizer.get("Server error"), "HTTP $code, url=$url")
            }
            // Creates the file's folder, which the part file shares.
            file.parentFile?.mkdirs()
            // A 200 overwrites the part file, so a server that ignores Range starts from zero
            // again.
            val append = code == HttpURLConnection.HTTP_PARTIAL
            connection.inputStream.use { input -> FileOutputStream(part, append).use { input.copyTo(it) } }
            // Only a complete copy is renamed; a failed rename reaches doStart as a network error.
            if (!part.renameTo(file)) throw IOException("Can't rename $part to $file")
        } finally {
            connection.disconnect()
        }
    }
}
