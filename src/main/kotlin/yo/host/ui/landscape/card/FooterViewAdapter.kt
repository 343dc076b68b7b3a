/*
 * Shows the one footer row of the landscape screen's list: setStatus stores the latest
 * CommentsState and rebinds row 0, and the holder turns that state into the progress, a message
 * and one action button. Before any status is set, the row shows as loading. Retry and Write a
 * comment both call the same onActionClick, so the listener has to tell them apart itself.
 */
package yo.host.ui.landscape.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lib.base.android.ui.view.ViewUtils
import rs.lib.mp.locale.Localizer
import yo.app.R
import yo.host.ui.landscape.state.data.CommentsState

class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    interface Listener {
        fun onActionClick()
    }

    /** Loading: the progress. Failed: the error and Retry. Loaded: how many comments and Write a comment. */
    fun bind(status: CommentsState?, listener: Listener?) {
        // No state yet counts as loading, so status!! below is reached only with a state.
        val loading = status == null || status.isLoading
        ViewUtils.setVisible(itemView.findViewById(R.id.progress), loading)
        val message = itemView.findViewById<TextView>(R.id.message)
        message.text = when {
            loading -> ""
            // An error message takes precedence over the count, and a zero count reads as No
            // comments yet.
            status!!.errorMessage != null -> status.errorMessage
            status.count == 0 -> Localizer.get("No comments yet")
            else -> Localizer.format("{0} comments", status.count)
        }
        val button = itemView.findViewById<Button>(R.id.button)
        ViewUtils.setVisible(button, !loading)
        button.text = Localizer.get(if (status?.errorMessage != null) "Retry" else "Write a comment")
        button.setOnClickListener { listener?.onActionClick() }
    }
}

/** The last row of the landscape screen's list: the state of its comments and their action. */
class FooterViewAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var listener: FooterViewHolder.Listener? = null
    private var status: CommentsState? = null

    fun setListener(listener: FooterViewHolder.Listener) {
        this.listener = listener
    }

    fun setStatus(status: CommentsState) {
        this.status = status
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder =
        FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.landscape_card_footer, parent, false))

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) = holder.bind(status, listener)

    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = ID

    private companion object {
        /**
         * Set apart from the header row's id (1 shl 40); both lie above the comment ids.
         */
        const val ID = 2L shl 40
    }
}
