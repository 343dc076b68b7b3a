package app.core.platform.device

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
}
