package yo.host

import android.app.Application
import app.bitmap.BitmapManager
import app.core.AppHost
import lib.base.DeviceProfile
import rs.lib.mp.AppContext
import rs.lib.mp.Threads

/**
 * The app as Android starts it: sets up the app-wide context and main thread, then the host.
 */
class HostApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before every step below, so none of them finds the app context unset.
        AppContext.instance.context = this
        DeviceProfile.init(this)
        AppHost.instance = AppHost(Threads.getMainController())
        BitmapManager.init(this)
        Host.start()
    }
}
