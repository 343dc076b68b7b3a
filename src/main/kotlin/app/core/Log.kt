package app.core

/**
 * The app's log: one line per message on standard output, tagged by level.
 */
object Log {
    /**
     * Only debug lines depend on this. Info, warn and error lines always write unless suppressed.
     */
    @JvmField
    var debugEnabled = false

    /** Extra detail for the render and texture code. */
    @JvmField
    var verbose = false

    /** The log writes nothing. */
    @JvmField
    var suppressed = false

    /** Counters of the bitmap load threads. */
    @JvmField
    var runningCount = 0

    @JvmField
    var startedCount = 0

    /** Multiplies the app's animation delays; above 1 slows them down. */
    @JvmField
    var timeScale = 1f

    /** The app's animations are off: the system's animator scale is 0. */
    @JvmStatic
    val animationsDisabled: Boolean
        get() = !android.animation.ValueAnimator.areAnimatorsEnabled()

    /** No planes take off or land (the aerobus landscape); taxiing goes on. */
    @JvmField
    var flightsDisabled = false

    /** The version code of the app's first install, for error reports. */
    @JvmField
    var installVersionCode = 0

    @JvmStatic
    fun debug(message: String?) {
        if (debugEnabled) write("D", message)
    }

    @JvmStatic
    fun debug(tag: String, message: String?) {
        if (debugEnabled) write("D", "$tag: $message")
    }

    /** A debug line made with String.format, e.g. debugFormat(tag, "count=%d", n). */
    @JvmStatic
    fun debugFormat(tag: String, format: String, vararg args: Any?) {
        // String.format only runs while debug is on, so a disabled debug line costs no formatting.
        if (debugEnabled) write("D", "$tag: ${String.format(format, *args)}")
    }

    @JvmStatic
    fun info(message: String?) = write("I", message)

    @JvmStatic
    fun info(tag: String, message: String?) = write("I", "$tag: $message")

    @JvmStatic
    fun warn(message: String?) = write("W", message)

    @JvmStatic
    fun error(message: String?) = write("E", message)

    @JvmStatic
    fun error(title: String?, details: String?) = write("E", "$title\n$details")

    @JvmStatic
    fun error(message: String?, t: Throwable) = write("E", "$message\n${t.stackTraceToString()}")

    @JvmStatic
    fun error(t: Throwable) = write("E", t.stackTraceToString())

    /** Used memory and the limit, in megabytes. */
    @JvmStatic
    fun memoryStatus(): String {
        val runtime = Runtime.getRuntime()
        // Integer division rounds down; 52428800 bytes used gives 50mb.
        val used = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        return "memory used=${used}mb, max=${runtime.maxMemory() / (1024 * 1024)}mb"
    }

    /** The last lines written, oldest first. */
    @JvmStatic
    fun getLogText(): String = synchronized(history) { history.joinToString("\n") }


    /**
     * Locked on itself, since write runs on any thread.
     */
    private val history = ArrayDeque<String>()

    private fun write(level: String, message: String?) {
        if (suppressed) return
        // Example: "W/main: text". A null message prints as "null".
        val line = "$level/${Thread.currentThread().name}: $message"
        println(line)
        synchronized(history) {
            history.addLast(line)
            // Keeps the newest 100 lines; the 101st line drops the oldest.
            if (history.size > HISTORY_SIZE) history.removeFirst()
        }
    }

    private const val HISTORY_SIZE = 100
}
