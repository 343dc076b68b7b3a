/*
 * Shows the LocationItemController's rows in a RecyclerView. The adapter keeps no rows of its own:
 * each bind and getItemCount reads the controller's items list. Row and menu taps go back to the
 * controller's callbacks with the row's position. onDragStart is only held here, and dispose
 * clears it.
 */
package yo.host.ui.location.organizer.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import yo.app.R
import yo.app.view.ads.NativeBannerViewController

/**
 * The location list's rows: the home marked with its icon; the home and the recent locations with
 * a menu button. Taps go to the item controller.
 */
class LocationItemAdapter(
    private val itemController: LocationItemController,
    val bannerController: NativeBannerViewController
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onDragStart: ((RecyclerView.ViewHolder) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.location_item, parent, false)
        val holder = object : RecyclerView.ViewHolder(view) {}
        // The position is read from the holder at tap time, because a holder made here is rebound
        // to many rows.
        view.setOnClickListener { itemController.onItemClick?.invoke(holder.adapterPosition) }
        view.findViewById<View>(R.id.menu_button).setOnClickListener {
            itemController.onMenuClick?.invoke(it, holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = itemController.items[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.title).text = item.title
        // INVISIBLE keeps the icon's space so titles stay aligned, while a hidden menu button uses
        // GONE and frees its space.
        view.findViewById<View>(R.id.home_icon).visibility = if (item.isHome) View.VISIBLE else View.INVISIBLE
        val hasMenu = item.isHome || item.isDeletable
        view.findViewById<View>(R.id.menu_button).visibility = if (hasMenu) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int = itemController.items.size

    fun dispose() {
        onDragStart = null
    }
}
