package rs.lib.mp

import android.os.SystemClock
import rs.lib.mp.time.TimeSource

object TimeSources {
    /** Wall-clock time. */
    private val main = TimeSource { System.currentTimeMillis() }

    /** Time since boot, which keeps counting while the device sleeps. */
    private val background = TimeSource { SystemClock.elapsedRealtime() }

    /**
     * The main source follows clock changes made by the user or network; the background one never
     * goes back.
     */
    @JvmStatic
    fun getMainTimeSource(): TimeSource = main

    @JvmStatic
    fun getBackgroundTimeSource(): TimeSource = background
}
