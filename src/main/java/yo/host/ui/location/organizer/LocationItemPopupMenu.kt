/*
 * Shows a per-location popup menu for a LocationItem and reports the chosen entry to subscribers
 * of events as an ItemActionEvent carrying an action index. show inflates the menu, retitles each
 * of its four items, hides the ones that do not apply to the item and displays the menu through
 * MenuPopupHelper. A click maps the item id to an index and dispatches it. Dismissal removes all
 * subscribers and clears the shown state, so subscribers last for one showing only.
 */
package yo.host.ui.location.organizer

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localizer
import yo.app.R
import yo.host.ui.location.organizer.view.LocationItem

class LocationItemPopupMenu {
    val events = Signal<ItemActionEvent>()
    private var popupHelper: MenuPopupHelper? = null
    private var isShown = false

    fun clearEvents() {
        events.removeAll()
    }

    @SuppressLint("RestrictedApi")
    fun show(activity: Activity, anchor: View, item: LocationItem) {
        // Any earlier popup is dismissed before the check; its dismiss listener is what resets
        // isShown.
        popupHelper?.dismiss()
        if (isShown) {
            error("Already shown")
        }
        val popup = PopupMenu(activity, anchor)
        popup.inflate(R.menu.location_item_menu)
        val menu = popup.menu
        // Items are picked by position, so this order must match the resource's item order.
        val change = menu.getItem(0)
        change.title = Localizer.get("Change")
        // Change and Set as Home exclude each other: a home item shows Change, and any other item
        // shows Set as Home.
        change.isVisible = item.isHome
        change.icon = ContextCompat.getDrawable(activity, R.drawable.ic_search_grey_24dp)
        val delete = menu.getItem(1)
        delete.title = Localizer.get("Delete")
        delete.isVisible = item.isDeletable
        delete.icon = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_delete_24)
        val properties = menu.getItem(2)
        properties.title = Localizer.get("Properties")
        properties.icon = ContextCompat.getDrawable(activity, R.drawable.ic_edit_grey_24dp)
        val home = menu.getItem(3)
        home.title = Localizer.get("Set as Home")
        home.isVisible = !item.isHome
        home.icon = ContextCompat.getDrawable(activity, R.drawable.ic_home_grey600_24dp)

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                val actionIndex = resolveAction(menuItem.itemId)
                events.dispatch(ItemActionEvent(actionIndex, item))
                // Returning true marks the click as handled.
                return true
            }
        })
        // Shown through MenuPopupHelper so that the item icons are displayed
        val helper = MenuPopupHelper(activity, popup.menu as MenuBuilder, anchor)
        helper.setForceShowIcon(true)
        helper.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                events.removeAll()
                isShown = false
                popupHelper = null
            }
        })

        helper.show()
        popupHelper = helper
        isShown = true
    }

    // Maps a menu item id to the action index carried by ItemActionEvent
    private fun resolveAction(itemId: Int): Int {
        // Indices follow the positions used in show, for example delete is position 1 and index 1.
        return when (itemId) {
            R.id.change -> 0
            R.id.delete -> 1
            R.id.properties -> 2
            R.id.make_home -> 3
            else -> throw IllegalArgumentException("Invalid arg $itemId")
        }
    }
}
