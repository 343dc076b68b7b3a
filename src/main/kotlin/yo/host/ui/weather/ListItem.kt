package yo.host.ui.weather

/**
 * A row of the weather list. Its type is the row's view type in WeatherListAdapter: 0 provider, 1
 * station, 2 loading, 4 error, 5 title, 6 link.
 */
open class ListItem(val type: Int) {
    /**
     * Drawn as the radio of a provider row; the fragment sets it before adding the row.
     */
    var isSelected = false

    /** What the row belongs to, for removing rows by it. */
    var tag: String? = null
}

/** A row with a title over a summary; id is what it stands for (a provider id). */
open class TitledItem(type: Int, val id: String, val title: String, var summary: CharSequence?) : ListItem(type) {
    override fun toString(): String = "TitledItem(type=$type, id=$id, title=$title)"
}

/** A section title row. */
class MessageItem(val text: String) : ListItem(5)
