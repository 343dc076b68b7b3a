package lib.base.android.ui.view

import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import android.view.ViewTreeObserver

object ViewUtils {
    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /** Shown, or gone from the layout. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        // GONE frees the view's space, while INVISIBLE would keep it.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** A colour resource, as the view's theme gives it. */
    @JvmStatic
    fun getColor(view: View, colorId: Int): Int = ContextCompat.getColor(view.context, colorId)

    /** Runs the action once, after the view's next layout pass. */
    @JvmStatic
    fun doOnNextGlobalLayout(view: View, action: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first, so the action runs only once even if it causes another layout.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
        // Requests a layout so that the listener fires even if nothing else changes the view.
        view.requestLayout()
    }
}
