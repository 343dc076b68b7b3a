/*
 * Lets a screen act on Back before the keyboard handles it. The press goes to the one listener set
 * by setOnEditTextImeBackListener, along with the editor's text. The key is consumed only when the
 * listener returns true; otherwise the platform handles Back as usual.
 */
package yo.host.ui.location.organizer.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/** An editor that tells its listener when Back closes the keyboard. */
class EditTextWithBackListener(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    interface ImeBackListener {
        /** True when the listener handled Back. */
        fun onImeBack(editText: EditTextWithBackListener, text: String): Boolean
    }

    private var imeBackListener: ImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: ImeBackListener) {
        imeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_UP is offered to the listener, so one press calls it once; the ACTION_DOWN
        // always goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP &&
            imeBackListener?.onImeBack(this, text.toString()) == true
        ) return true
        return super.onKeyPreIme(keyCode, event)
    }
}
