package common.android.platform.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.core.Log
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal

/**
 * The device's position from Android's LocationManager (its GPS and network providers). While
 * the monitor is started and monitoring is on, every fix goes to the location signal; a one-shot
 * fix comes through requestLocation(). Location turned off or a missing permission goes to the
 * error signal.
 */
class AndroidLocationMonitor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationSignal = Signal<Location>()
    private val errorSignal = Signal<RsError>()
    private var location: Location? = null
    private var started = false
    private var monitoring = false
    /**
     * True only while updates are requested. It stays false after a request failed.
     */
    private var listening = false
    private val listener = LocationListener { onLocation(it) }

    /** The last fix. */
    fun getLocation(): Location? = location

    fun getLocationSignal(): Signal<Location> = locationSignal

    fun getErrorSignal(): Signal<RsError> = errorSignal

    fun isMonitoring(): Boolean = monitoring

    fun start() {
        started = true
        updateListening()
    }

    fun stop() {
        started = false
        updateListening()
    }

    fun startMonitoring() {
        monitoring = true
        updateListening()
    }

    fun stopMonitoring() {
        monitoring = false
        updateListening()
    }

    fun dispose() {
        stop()
        locationSignal.removeAll()
        errorSignal.removeAll()
    }

    /** A task that waits for one fix; null while the monitor is stopped. */
    fun requestLocation(): LocationRequestTask? = if (started) LocationRequestTask(this) else null

    internal fun onLocation(location: Location) {
        // muteLog silences only this line; Log.debug also needs debugEnabled.
        if (!muteLog) Log.debug("AndroidLocationMonitor, lat=${location.latitude}, lon=${location.longitude}, accuracy=${location.accuracy}")
        // Stored before dispatch, so listeners can read it through getLocation().
        this.location = location
        locationSignal.dispatch(location)
    }

    /** Asks the enabled providers for fixes; the error, also sent to the error signal, when it can't. */
    internal fun requestUpdates(listener: LocationListener): RsError? {
        // Disabled providers are skipped. With none enabled, the result is locationOff.
        val providers = PROVIDERS.filter { manager.isProviderEnabled(it) }
        val error = if (providers.isEmpty()) RsError("locationOff", "Location is off") else try {
            for (provider in providers) {
                // Fixes come at least 60 s and 100 m apart, delivered on the main thread.
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper())
            }
            null
        } catch (e: SecurityException) {
            // An earlier provider may already be registered, so all updates are removed.
            manager.removeUpdates(listener)
            RsError("locationPermission", "Location permission missing", e.message)
        }
        // The error goes both to the signal and to the caller.
        if (error != null) errorSignal.dispatch(error)
        return error
    }

    internal fun removeUpdates(listener: LocationListener) {
        manager.removeUpdates(listener)
    }

    private fun updateListening() {
        val need = started && monitoring
        // With nothing changed, the manager is not called.
        if (need == listening) return
        if (need) {
            // On failure listening stays false, so the next start or startMonitoring asks again.
            listening = requestUpdates(listener) == null
        } else {
            listening = false
            removeUpdates(listener)
        }
    }

    companion object {
        /**
         * Shared by every monitor.
         */
        @JvmField
        var muteLog = false

        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        private const val MIN_TIME_MS = 60000L
        private const val MIN_DISTANCE_M = 100f
    }
}
