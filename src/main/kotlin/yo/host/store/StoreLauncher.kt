package yo.host.store

import android.app.Activity
import app.core.Log

/**
 * Stand-in for the app store and its billing service, which are not here: open() logs that the
 * store was asked for the full version and answers unpaid. Nothing in the app sets paid; only a
 * test's own call to setPaidForTest may.
 */
object StoreLauncher {
    /** What the store answers about the full version. */
    @JvmStatic
    var isPaid = false
        /**
         * Changed only through setPaidForTest.
         */
        private set

    @JvmStatic
    fun open(activity: Activity, source: Int) {
        // Only logs; isPaid is left as it is, so the caller sees no purchase.
        Log.info("store asked for the full version (source $source) by ${activity.javaClass.simpleName}: paid=$isPaid")
    }

    @JvmStatic
    fun setPaidForTest(paid: Boolean) {
        isPaid = paid
    }
}
