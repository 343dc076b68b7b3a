package rs.lib.file

import app.task.ThreadTask
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Moves files, given by their paths relative to srcDir, to the same paths under dstDir, on a
 * thread of its own. Each file is copied first and deleted only once its copy is complete, so a
 * file that fails to copy stays where it was. copiedFiles are the paths moved; okCopyFiles tells
 * whether all of them were.
 */
class SafeMoveFilesTask(val srcDir: File, val dstDir: File, private val paths: Array<String>) : ThreadTask<Any?>() {
    var okCopyFiles = false
        private set

    var copiedFiles: Array<String> = emptyArray()
        private set

    override fun doRun() {
        val copied = ArrayList<String>()
        for (path in paths) {
            val src = File(srcDir, path)
            val dst = File(dstDir, path)
            try {
                dst.parentFile?.mkdirs()
                // Replaces a file already at the destination.
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (e: IOException) {
                // A failed copy skips this path; the rest are still tried.
                continue
            }
            // The path counts as moved once it is copied, whatever the delete returns.
            src.delete()
            copied.add(path)
        }
        copiedFiles = copied.toTypedArray()
        // Also true for an empty path list.
        okCopyFiles = copied.size == paths.size
    }
}
