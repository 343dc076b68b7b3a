package app.core.platform.device

import android.content.Context
import android.os.Build
import android.os.PowerManager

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

    /** Downloads can run as JobScheduler jobs while the app is in the background. */
    @JvmField
    val backgroundDownloadSupported = Build.VERSION.SDK_INT >= 21

    /** Whether the screen is on for the user. */
    @JvmStatic
    fun isInteractive(context: Context): Boolean = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
}
