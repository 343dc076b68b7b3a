/*
 * Builds the binding dialog from fields set before create. A custom header puts the title at 18 sp
 * over the details, and the list below it shows the items with the row at selectedIndex checked.
 * Taps, cancels and dismissals go out only as signals. Each create reads the fields once and the
 * builder keeps no dialog, so changing a field afterwards does not reach a dialog already built.
 */
package yo.host.ui.landscape.dialog

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import rs.lib.mp.event.Signal
import yo.app.R

/** The "Where to show the landscape?" dialog: its title and details over the choices; a tap picks one and closes it. */
class BindingDialogBuilder {
    var title = ""
    var details: String? = null
    /**
     * The default of -1 matches no position, so no row is checked.
     */
    var selectedIndex = -1
    var items: List<String> = emptyList()
    val onCancel = Signal<Any>()
    val onDismiss = Signal<Any>()
    val onItemSelected = Signal<Int>()

    fun create(activity: FragmentActivity): AlertDialog {
        val margin = activity.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val header = LinearLayout(activity)
        header.orientation = LinearLayout.VERTICAL
        // There is no bottom padding, so the list starts right under the details.
        header.setPadding(margin, margin, margin, 0)
        header.addView(TextView(activity).also {
            it.text = title
            it.textSize = 18f
        })
        header.addView(TextView(activity).also { it.text = details })
        return AlertDialog.Builder(activity)
            .setCustomTitle(header)
            .setAdapter(BindingItemsAdapter(items, selectedIndex)) { _, which -> onItemSelected.dispatch(which) }
            .setOnCancelListener { onCancel.dispatch(null) }
            .setOnDismissListener { onDismiss.dispatch(null) }
            .create()
    }
}
