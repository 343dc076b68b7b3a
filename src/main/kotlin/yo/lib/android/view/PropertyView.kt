package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A settings row: its title over its summary; what a tap does is the caller's. */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        isClickable = true
        titleView.textSize = 16f
        addView(titleView)
        addView(summaryView)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    /** A null or empty summary hides its line. */
    fun setSummary(summary: CharSequence?) {
        summaryView.text = summary
        summaryView.visibility = if (summary.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setTopBottomPadding(padding: Int) {
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}
