package lib.base

import android.content.Context
import android.content.res.Configuration

/**
 * What kind of device the app runs on, found at app start.
 */
object DeviceProfile {
    @JvmField
    var isTv = false

    @JvmStatic
    fun init(context: Context) {
        val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        isTv = uiMode == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
