package lib.base.android.ui.view

import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat

object ViewUtils {
    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /** Shown, or gone from the layout. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** A colour resource, as the view's theme gives it. */
    @JvmStatic
    fun getColor(view: View, colorId: Int): Int = ContextCompat.getColor(view.context, colorId)
}
