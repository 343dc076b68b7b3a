package lib.base

import android.content.res.Resources

/**
 * What the device's screen is like.
 */
object DeviceProfile {
    /** Pixels per density-independent pixel. */
    @JvmField
    val density: Float = Resources.getSystem().displayMetrics.density

    /** The screen's smaller side is under 360dp. */
    @JvmField
    val narrowScreen: Boolean = Resources.getSystem().configuration.smallestScreenWidthDp < 360
}
