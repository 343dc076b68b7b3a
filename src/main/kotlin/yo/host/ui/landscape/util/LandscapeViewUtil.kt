package yo.host.ui.landscape.util

import androidx.fragment.app.FragmentActivity
import yo.app.R

/**
 * The thumbnail size comes from resources, so it follows the screen density.
 */
object LandscapeViewUtil {
    /** The edge of a landscape thumbnail, px. */
    @JvmStatic
    fun getThumbnailSize(activity: FragmentActivity): Int = activity.resources.getDimensionPixelSize(R.dimen.landscape_thumbnail_size)
}
