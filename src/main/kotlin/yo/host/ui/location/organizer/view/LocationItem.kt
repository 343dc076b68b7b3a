package yo.host.ui.location.organizer.view

/** A row of the location list: the home, a recent location (deletable) or a search result. */
data class LocationItem(
    val locationId: String,
    val title: String,
    val isHome: Boolean = false,
    val isDeletable: Boolean = false
)
