/*
 * Binds a list of comments to recycled comment rows and tracks which row shows which comment.
 * setComments replaces every item and redraws the whole list. onBindViewHolder fills a row and
 * records it on the item, and onViewRecycled clears that record again. highlightId, isInteractive
 * and onReplyClick are read at bind time, so changes to them show only once rows are rebound.
 */
package yo.comments

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import rs.lib.mp.locale.Localizer
import yo.app.R
import yo.comments.model.Comment

/** A comment in the list, with the row that shows it while it is bound. */
class CommentsAdapterItem(private val comment: Comment) {
    internal var holder: RecyclerView.ViewHolder? = null

    fun getViewHolder(): RecyclerView.ViewHolder? = holder

    fun getComment(): Comment = comment
}

/**
 * The rows of a landscape's comments: author, text and Reply; the comment the screen was opened
 * for (highlightId) is marked. Its ids are the comments' (hex), stable.
 */
class CommentsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<CommentsAdapterItem>()
    var highlightId: String? = null
    var isInteractive = true
    var onReplyClick: ((Int, Comment) -> Unit)? = null

    init {
        setHasStableIds(true)
    }

    fun setComments(comments: List<Comment>) {
        items.clear()
        comments.mapTo(items) { CommentsAdapterItem(it) }
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Any = items[position]

    override fun getItemCount(): Int = items.size

    /**
     * Parses the hex id as a base-16 Long, so "ff" gives 255. An empty id, an id that is not hex,
     * or one too long for a Long throws NumberFormatException.
     */
    override fun getItemId(position: Int): Long = items[position].getComment().id.toLong(16)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val comment = item.getComment()
        item.holder = holder
        val view = holder.itemView
        view.findViewById<TextView>(R.id.author).text = comment.getAuthorName()
        view.findViewById<TextView>(R.id.text).text = comment.text
        view.setBackgroundColor(if (comment.id == highlightId) HIGHLIGHT_COLOR else Color.TRANSPARENT)
        val reply = view.findViewById<Button>(R.id.reply)
        reply.text = Localizer.get("Reply")
        reply.isEnabled = isInteractive
        // The position is read at click time rather than captured at bind, so it stays right after
        // items move. It is NO_POSITION (-1) while the row is not bound to a position.
        reply.setOnClickListener { onReplyClick?.invoke(holder.bindingAdapterPosition, comment) }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Unlinks the item, so getViewHolder no longer returns a row that may now show another
        // comment.
        items.find { it.holder === holder }?.holder = null
    }

    private companion object {
        const val HIGHLIGHT_COLOR = 0xFFFFF8E1.toInt()
    }
}
