package lib.base

import android.content.res.Resources

/**
 * What the device's screen is like.
 */
object DeviceProfile {
    /** Pixels per density-independent pixel. */
    @JvmField
    val density: Float = Resources.getSystem().displayMetrics.density
}
