package yo.host.ui.weather

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(position: Int, item: ListItem)

    companion object {
        /** A holder whose binder shows each item it is bound to in its view. */
        fun create(view: View, binder: (Int, ListItem, View) -> Unit): BaseViewHolder = object : BaseViewHolder(view) {
            override fun bind(position: Int, item: ListItem) = binder(position, item, itemView)
        }
    }
}
