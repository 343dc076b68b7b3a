/*
 * Binds a station row. TitledViewHolder fills the title and summary, then the temperature comes
 * from the item, which must be a ProviderLocationItem. A tap reports the adapter position to the
 * listener set by setOnStationClickListener.
 */
package yo.host.ui.weather

import android.view.View
import android.widget.TextView
import lib.base.android.ui.view.ViewUtils
import yo.app.R

/** A weather station row with its temperature once known. */
class StationViewHolder(view: View) : TitledViewHolder(view) {
    private var onStationClick: ((Int) -> Unit)? = null

    init {
        view.setOnClickListener { onStationClick?.invoke(adapterPosition) }
    }

    fun setOnStationClickListener(listener: (Int) -> Unit) {
        onStationClick = listener
    }

    override fun bindDetails(position: Int, titledItem: TitledItem) {
        super.bindDetails(position, titledItem)
        val temperature = (titledItem as ProviderLocationItem).temperature
        val view = itemView.findViewById<TextView>(R.id.temperature)
        // A NaN temperature hides the view. Its text is still set, to "0°", because Math.round
        // gives 0 for NaN.
        ViewUtils.setVisible(view, !temperature.isNaN())
        view.text = WeatherInfo.formatTemperature(temperature)
    }
}
