package yo.comments.model

/** A comment on a landscape: its id (hex), its author and its text. */
class Comment(val id: String, private val authorName: String, val text: String) {
    /**
     * authorName stays private and is read through this getter.
     */
    fun getAuthorName(): String = authorName

    override fun toString(): String = "Comment($id by $authorName)"
}
