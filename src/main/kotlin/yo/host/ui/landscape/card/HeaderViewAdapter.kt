package yo.host.ui.landscape.card

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import lib.base.DeviceProfile
import yo.app.R

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /** The header was bound once; a header view is bound once for its life. */
    var isBound = false

    interface Listener {
        fun onViewBound(view: View)
    }
}

/** The landscape screen's header, the first row of its list: the layout of the screen's orientation. */
class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        // A portrait-only device uses the portrait header even when the device is turned.
        val portrait = DeviceProfile.isPortraitOnly || parent.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val layoutId = if (portrait) R.layout.landscape_card_header else R.layout.landscape_card_header_land
        return HeaderViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        // Rebinding the same holder does nothing, so onViewBound is not called again for the same
        // view.
        if (holder.isBound) return
        holder.isBound = true
        // After the list's layout pass: the listener adds rows to the list.
        holder.itemView.post { listener.onViewBound(holder.itemView) }
    }

    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = ID

    private companion object {
        /** Above the ids of the comments (hex ids of up to 8 digits). */
        const val ID = 1L shl 40
    }
}
