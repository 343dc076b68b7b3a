/*
 * Wraps the whole text in one clickable span and gives the view LinkMovementMethod, which turns
 * taps on the span into onClick calls.
 */
package rs.android.ui.util.view

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

object TextLinkUtil {
    /** Shows the text as a link (underlined); a tap on it calls onClick. */
    @JvmStatic
    fun setLink(view: TextView, text: CharSequence, onClick: (View) -> Unit) {
        val span = SpannableString(text)
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick(widget)
        }, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = span
        // Without this movement method the span draws as a link but taps do nothing.
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}
