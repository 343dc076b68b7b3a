/*
 * Builds a two-line vertical row in code: a 16sp dark title over a 14sp lighter summary, both
 * added in that order in init. The row is clickable so it takes taps. The setters change only the
 * texts or the top and bottom padding.
 */
package yo.lib.android.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A settings row: its title over the current value (the summary). */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        titleView.textSize = 16f
        titleView.setTextColor(Color.parseColor("#212121"))
        summaryView.textSize = 14f
        summaryView.setTextColor(Color.parseColor("#616161"))
        addView(titleView)
        addView(summaryView)
        isClickable = true
    }

    fun setTopBottomPadding(padding: Int) {
        // Keeps the current left and right padding and sets top and bottom to the same value.
        setPadding(paddingLeft, padding, paddingRight, padding)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setSummary(summary: String?) {
        summaryView.text = summary
    }
}
