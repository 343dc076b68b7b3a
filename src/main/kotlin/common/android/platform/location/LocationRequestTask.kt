package common.android.platform.location

import android.location.Location
import android.location.LocationListener
import rs.lib.mp.task.LoadTask

/**
 * Waits for one fix from the device; the fix goes to the monitor's location signal before the
 * task finishes.
 */
class LocationRequestTask(private val monitor: AndroidLocationMonitor) : LoadTask() {
    private val listener = LocationListener { onFix(it) }

    override fun doStart() {
        val error = monitor.requestUpdates(listener)
        // A failed request ends the task with that error instead of waiting for a fix.
        if (error != null) errorFinish(error)
    }

    override fun doCancel() {
        monitor.removeUpdates(listener)
    }

    private fun onFix(location: Location) {
        // Fixes that were queued before the listener was removed are ignored once the task has
        // finished.
        if (isFinished) return
        monitor.removeUpdates(listener)
        monitor.onLocation(location)
        done()
    }
}
