package app.core.platform.device

import android.content.Context
import java.io.File

/**
 * What the device has left to give.
 */
object MemoryMonitor {
    /** Megabytes the app may still allocate on its heap. */
    @JvmStatic
    fun getAvailableMb(): Long {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        return (runtime.maxMemory() - used) / (1024 * 1024)
    }

    /**
     * The second place the app keeps files, beside its files folder: the external cache when
     * there is one, else the internal cache. Files moved here may be dropped by the system.
     */
    @JvmStatic
    fun getStorageDir(context: Context): File = context.externalCacheDir ?: context.cacheDir
}
