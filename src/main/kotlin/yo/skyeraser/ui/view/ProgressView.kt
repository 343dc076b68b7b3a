package yo.skyeraser.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * "Please wait" over the screen: a spinner and a text on a dimmed background that takes the
 * touches; a cancelable one goes away when tapped.
 */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val textView = TextView(context)
    /**
     * Cancelable unless setCancelable(false) is called.
     */
    private var cancelable = true

    init {
        setBackgroundColor(0x99000000.toInt())
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER_HORIZONTAL
        box.addView(ProgressBar(context))
        textView.setTextColor(Color.WHITE)
        textView.textSize = 16f
        box.addView(textView)
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Setting a click listener makes the view clickable, so touches stop here and never reach
        // the views under it. Only a cancelable view hides on a tap.
        setOnClickListener { if (cancelable) visibility = GONE }
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }
}
