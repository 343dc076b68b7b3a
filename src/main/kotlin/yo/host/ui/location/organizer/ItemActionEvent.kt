package yo.host.ui.location.organizer

import yo.host.ui.location.organizer.view.LocationItem

/** An action picked in a location's menu: 0 change, 1 delete, 2 properties, 3 make home. */
class ItemActionEvent(val action: Int, val item: LocationItem)
