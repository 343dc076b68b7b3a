package yo.host

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Whether the app is in the background (none of its activities started) and whether a car runs
 * the device's UI. onChange fires when the app goes to or comes from the background.
 */
class BackgroundMonitor(private val app: Application) {
    @JvmField
    val onChange = Signal<Event>()

    /**
     * Activities started and not yet stopped, counted across all of the app's activities.
     */
    private var startedCount = 0

    val isInBackground: Boolean
        get() = startedCount == 0

    val isCarInCharge: Boolean
        get() = (app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_CAR

    init {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Fires only on 0 to 1 and 1 to 0. Switching activities starts the next one before
                // the previous stops, so no change fires.
                if (++startedCount == 1) onChange.dispatch(Event(Event.CHANGE))
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedCount == 0) onChange.dispatch(Event(Event.CHANGE))
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
