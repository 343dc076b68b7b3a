/*
 * Manages a reply panel inflated into a container the screen supplies, and tells the screen when
 * the panel opens or closes. attachView must run first: open needs the panel, and the Send button
 * hands the typed text to the activity's CommentsViewModel. Whether the panel is open follows the
 * stored comment, which open sets and close clears.
 */
package yo.comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import rs.lib.mp.locale.Localizer
import yo.app.R
import yo.comments.model.Comment
import yo.comments.model.CommentsViewModel

/** The panel to write a reply to a comment, at the screen's bottom; hidden until opened. */
class ReplyFragment : Fragment() {
    private var panel: ViewGroup? = null
    private var comment: Comment? = null
    private var onVisibilityChange: ((Boolean) -> Unit)? = null

    fun setOnVisibilityChange(callback: (Boolean) -> Unit) {
        onVisibilityChange = callback
    }

    fun attachView(container: ViewGroup) {
        panel = container
        // attachToRoot is true, so inflate returns the container itself, and the lookups below
        // search the whole container.
        val view = LayoutInflater.from(container.context).inflate(R.layout.reply_panel, container, true)
        val send = view.findViewById<Button>(R.id.send_button)
        send.text = Localizer.get("Send")
        send.setOnClickListener {
            val viewModel = ViewModelProviders.of(requireActivity()).get(CommentsViewModel::class.java)
            viewModel.send(view.findViewById<EditText>(R.id.reply_text).text.toString())
        }
        container.visibility = View.GONE
    }

    fun open(comment: Comment, hint: String) {
        // Throws IllegalStateException when called before attachView.
        val panel = checkNotNull(panel)
        this.comment = comment
        panel.findViewById<EditText>(R.id.reply_text).hint = hint
        panel.visibility = View.VISIBLE
        onVisibilityChange?.invoke(true)
    }

    fun isOpen(): Boolean = comment != null

    fun close() {
        comment = null
        // close also works before attachView: only the hiding is skipped, and the callback still
        // fires.
        panel?.visibility = View.GONE
        onVisibilityChange?.invoke(false)
    }
}
