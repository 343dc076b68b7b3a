package yo.host.ui.weather

import android.view.View
import android.widget.RadioButton
import yo.app.R

/** A provider row: its radio shows whether it is the chosen one; a tap on the row chooses it. */
class CurrentProviderViewHolder(view: View) : TitledViewHolder(view) {
    private val radio = view.findViewById<RadioButton>(R.id.radio_button)
    private var onItemClick: ((Int) -> Unit)? = null

    init {
        // The radio takes no taps itself: a tap on the row chooses, and the check follows
        // isSelected on bind.
        radio.isClickable = false
        // Read at tap time, so the index is current even after rows above were added or removed.
        view.setOnClickListener { onItemClick?.invoke(adapterPosition) }
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    override fun bindDetails(position: Int, titledItem: TitledItem) {
        super.bindDetails(position, titledItem)
        radio.isChecked = titledItem.isSelected
    }
}
