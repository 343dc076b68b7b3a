package yo.host.ui.location.organizer.view

import android.view.View
import java.util.Collections

/**
 * The rows of the location list, and who hears of a tap on a row or on its menu button (with the
 * row's index).
 */
class LocationItemController {
    val items = ArrayList<LocationItem>()

    var onItemClick: ((Int) -> Unit)? = null

    var onMenuClick: ((anchor: View, index: Int) -> Unit)? = null

    /**
     * Both indices must be in range, or Collections.swap throws IndexOutOfBoundsException.
     */
    fun swapItems(from: Int, to: Int) = Collections.swap(items, from, to)

    fun updateItem(index: Int, item: LocationItem) {
        items[index] = item
    }

    fun replaceItems(list: List<LocationItem>) {
        // The copy is taken before clearing, so passing items itself does not leave the list
        // empty.
        val copy = ArrayList(list)
        items.clear()
        items.addAll(copy)
    }

    fun removeItem(index: Int) {
        items.removeAt(index)
    }

    fun dispose() {
        items.clear()
        onItemClick = null
        onMenuClick = null
    }
}
