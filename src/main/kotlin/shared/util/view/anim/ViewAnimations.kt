package shared.util.view.anim

import android.view.View
import android.view.animation.AlphaAnimation

object ViewAnimations {
    /** The view fades out and is then hidden (it is hidden at once; the fade shows on the way). */
    @JvmStatic
    fun hide(view: View) {
        // The fade lasts 200 ms. INVISIBLE keeps the view's space in layout, unlike GONE.
        view.startAnimation(AlphaAnimation(1f, 0f).also { it.duration = 200 })
        view.visibility = View.INVISIBLE
    }
}
