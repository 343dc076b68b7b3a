/*
 * Moves appdata files whose records have expired, or that have no record, out of the app's files
 * directory into the storage directory. A nested load task supplies the file records. When it
 * finishes, the whole appdata tree is collected, each file is matched to a record by path prefix,
 * and the chosen relative paths go to a SafeMoveFilesTask. Its finish callback either reports a
 * failed copy or prunes the expired list, and every path ends in done().
 */
package yo.lib.model.appdata

import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.Arrays

import kotlin.text.startsWith
import kotlin.text.trimIndent

import app.core.Log
import app.core.AppHost
import app.core.platform.device.MemoryMonitor
import rs.lib.file.SafeMoveFilesTask

import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ErrorReporter
import rs.lib.mp.time.TimeUtils
import app.database.FileEntity

class PurgeAppdataFilesTask : LoadTask() {

    /**
     * When set, every file not already chosen is purged as well, whatever its expiration.
     */
    var debugPurgeAll = false
    /**
     * Records judged expired during the last scan; pruned again after a successful move.
     */
    private var expiredEntities: ArrayList<FileEntity>? = null

    override fun doStart() {
        loadAppdataFileEntities()
    }

    /**
     * Drops from expiredEntities each record whose expiration is already past at call time, so
     * only records not yet expired remain.
     */
    private fun cleanExpiredEntities() {
        val currentTime = TimeUtils.now()
        expiredEntities?.let { list ->
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val entity = iterator.next()
                val expirationTime = TimeUtils.toTimeMs(entity.expiration)
                if (currentTime > expirationTime) {
                    iterator.remove()
                }
            }
        }
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        // The purge scan starts only from this callback, once the records are loaded.
        task.onFinishCallback = object : LoadTask.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val entities = task.entities
                onFileEntitiesReady(entities)
            }
        }
        task.start()
    }

    private fun onFileEntitiesReady(entities: List<FileEntity>) {
        val context = AppHost.instance.context
        val currentTime = TimeUtils.now()

        val appdataDir = File(context.filesDir, "appdata")
        val files = ArrayList<File>()

        deepCollectFiles(appdataDir, files)

        val purgedPaths = ArrayList<String>()
        Log.info("Purging AppData files...")

        val parentPath = appdataDir.path

        for (file in files) {
            val filePath = file.path
            // A path outside appdataDir cannot be made relative, so the task aborts after
            // recording both paths for the error report.
            if (!filePath.startsWith(parentPath)) {
                ErrorReporter.setString("path", filePath)
                ErrorReporter.setString("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }

            // The +1 drops the separator: for dir /x/appdata and file /x/appdata/a/b.png the
            // relative path is a/b.png.
            val relativePath = file.path.substring(appdataDir.path.length + 1)

            var isExpired = true
            var entityFound = false
            var expirationTime = 0L
            var remaining = 0L

            val newExpiredEntities = ArrayList<FileEntity>()

            for (entity in entities) {
                // Record paths act as prefixes, so one record may cover a whole subdirectory; the
                // first matching record decides and the loop breaks.
                if (!relativePath.startsWith(entity.path)) continue

                entityFound = true
                expirationTime = TimeUtils.toTimeMs(entity.expiration)
                isExpired = currentTime > expirationTime
                if (isExpired) {
                    newExpiredEntities.add(entity)
                    Log.info("$relativePath expired")
                    purgedPaths.add(relativePath)
                } else {
                    remaining = expirationTime - currentTime
                    // 86400000 is the number of milliseconds in a day, so 43200000 ms remaining
                    // logs 0.5 days.
                    val remainingDays = remaining.toFloat() / 86400000L
                    Log.info("$relativePath expires in ${remainingDays} days")
                }
                break
            }

            expiredEntities = newExpiredEntities

            // With debugPurgeAll, files that have not expired yet are purged too
            if (!entityFound || (debugPurgeAll && !purgedPaths.contains(relativePath))) {
                // A file with no record is reported as an error and always purged; with
                // debugPurgeAll the contains check keeps an expired path from being added twice.
                if (!entityFound) {
                    ErrorReporter.setString("relativePath", relativePath)
                    ErrorReporter.setInt("installVersionCode", Log.installVersionCode)
                    ErrorReporter.report(Exception("file entity not found"))
                    Log.info("$relativePath file missing in records")
                }
                purgedPaths.add(relativePath)
            }
        }

        // With nothing to purge the task finishes at once without starting a move.
        if (purgedPaths.size == 0) {
            Log.info("No files to purge. Done.")
            done()
        } else {
            val appdataDirFileSource = File(context.filesDir, "appdata")
            val appdataDirFileDst = File(MemoryMonitor.getStorageDir(context), "appdata")
            val paths = purgedPaths.toTypedArray()

            // Files are moved, not deleted, keeping their relative paths under an appdata
            // directory in the storage dir.
            val moveTask = SafeMoveFilesTask(appdataDirFileSource, appdataDirFileDst, paths)
            moveTask.onFinishCallback = onMoveFiles
            moveTask.start()
        }
    }

    private val onMoveFiles = object : LoadTask.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SafeMoveFilesTask
            val isOk = task.okCopyFiles

            // On a failed copy the expired list is left untouched and the task still finishes.
            if (!isOk) {
                ErrorReporter.setString("copiedFiles", task.copiedFiles.contentToString())
                ErrorReporter.report(Exception("Failed to copy files"))
                done()
                return
            }

            val fileList = task.copiedFiles
            Log.info(
                """
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$isOk, ok=${task.isSuccess}
    srcDir=${task.srcDir}
    dstDir=${task.dstDir}
    paths=${Arrays.toString(fileList)}
    """.trimIndent()
            )

            cleanExpiredEntities()
            done()
        }
    }

    private fun deepCollectFiles(dir: File, result: ArrayList<File>) {
        // The filter always returns false and fills result as a side effect, recursing into each
        // subdirectory, so files at every depth are gathered and the array listFiles returns is
        // unused.
        dir.listFiles(object : FilenameFilter {
            override fun accept(parent: File?, name: String?): Boolean {
                if (name == null) {
                    return false
                }
                val file = File(parent, name)
                if (file.isDirectory) {
                    deepCollectFiles(file, result)
                } else {
                    result.add(file)
                }
                return false
            }
        })
    }
}
