package lib.base

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/**
 * What kind of device the app runs on and what its screen is like, found at app start.
 */
object DeviceProfile {
    /** Pixels per density-independent pixel. */
    @JvmField
    val density: Float = Resources.getSystem().displayMetrics.density

    @JvmField
    var isTv = false

    @JvmStatic
    fun init(context: Context) {
        val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        isTv = uiMode == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** The screen's smaller side is under 360dp. */
    @JvmField
    val narrowScreen: Boolean = Resources.getSystem().configuration.smallestScreenWidthDp < 360

    /** The screen's size class: 1 small, 2 normal, 3 large, 4 extra large (0 when not known). */
    @JvmField
    val sizeClass: Int = Resources.getSystem().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
}
