package rs.lib.mp.file

import rs.lib.mp.AppContext

/**
 * Where the app keeps its files.
 */
class FileSystem private constructor() {
    /** The app's own files folder. */
    val rootPath: String
        get() = AppContext.instance.context.filesDir.path

    /**
     * rootPath needs AppContext set first; otherwise reading it throws.
     */
    companion object {
        @JvmField
        val instance = FileSystem()
    }
}
