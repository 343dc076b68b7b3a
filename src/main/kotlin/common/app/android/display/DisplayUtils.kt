/*
 * Converts density-independent pixels to screen pixels, rounded to nearest.
 */
package common.app.android.display

import android.content.Context

object DisplayUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)
}
