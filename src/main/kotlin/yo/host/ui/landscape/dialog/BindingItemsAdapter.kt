/*
 * Backs the binding dialog's list with the platform's single-choice rows. A row shows as checked
 * only when its position equals selectedIndex. setSelectedIndex moves the check and asks the list
 * to redraw its rows.
 */
package yo.host.ui.landscape.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

/** The binding dialog's choices, one radio row each, the selected one checked. */
class BindingItemsAdapter(private val items: List<String>, private var selectedIndex: Int) : BaseAdapter() {
    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is. The platform's single-choice layout has a
        // CheckedTextView as its root, so the cast holds for new and reused rows alike.
        val view = (convertView ?: LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false)) as CheckedTextView
        view.text = items[position]
        // Both text and check are set on every call, so a reused row never keeps another row's
        // state.
        view.isChecked = position == selectedIndex
        return view
    }
}
