package lib.base

import android.content.res.Configuration
import android.content.res.Resources

/**
 * What the device's screen is like.
 */
object DeviceProfile {
    /** Pixels per density-independent pixel. */
    @JvmField
    val density: Float = Resources.getSystem().displayMetrics.density

    /** The screen's size class: 1 small, 2 normal, 3 large, 4 extra large (0 when not known). */
    @JvmField
    val sizeClass: Int = Resources.getSystem().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
}
