package lib.base.android.ui.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver

object ViewUtils {
    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /** Visible or gone. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Runs the action once, after the view's next layout pass. */
    @JvmStatic
    fun doOnNextGlobalLayout(view: View, action: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
        view.requestLayout()
    }
}
