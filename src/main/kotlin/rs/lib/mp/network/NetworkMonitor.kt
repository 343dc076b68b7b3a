package rs.lib.mp.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import rs.lib.mp.AppContext
import rs.lib.mp.event.Signal

/**
 * Whether the device has a network, from Android's ConnectivityManager, and a signal on each of
 * its connectivity broadcasts.
 */
object NetworkMonitor {
    private val connectionSignal = Signal<Any>()
    private var receiverContext: Context? = null

    /**
     * Each broadcast dispatches the state read at that moment, not what the intent carries.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connectionSignal.dispatch(isConnected())
        }
    }

    @JvmStatic
    fun isConnected(): Boolean {
        // Asked anew on each call, never cached; activeNetworkInfo is null with no network, which
        // counts as not connected.
        val manager = AppContext.instance.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Fires on every connectivity broadcast, which may bring no change. */
    @JvmStatic
    fun getConnectionSignal(): Signal<Any> {
        val context = AppContext.instance.context
        // Registered once per app context, so asking again with the same context adds no second
        // receiver.
        if (receiverContext !== context) {
            // A new app context is a new process: the listeners of the old one are gone.
            connectionSignal.removeAll()
            receiverContext = context
            // CONNECTIVITY_ACTION is deprecated on newer Android releases; the suppression only
            // silences that warning.
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        return connectionSignal
    }
}
