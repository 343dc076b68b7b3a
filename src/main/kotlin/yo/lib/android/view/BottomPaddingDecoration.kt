package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/** Space under the list's last row, so it can scroll clear of what covers the screen's bottom. */
class BottomPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val padding = context.resources.getDimensionPixelSize(R.dimen.double_content_margin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Only the last adapter row gets the space. A view being removed has NO_POSITION and gets
        // none.
        if (position != RecyclerView.NO_POSITION && position == state.itemCount - 1) outRect.bottom = padding
    }
}
