package yo.host

import rs.lib.mp.event.Event
import rs.lib.mp.time.Moment

/** The location a view of the app shows, and its moment, as they are now. */
class MomentChangeEvent(@JvmField val locationId: String, @JvmField val moment: Moment) : Event(Event.CHANGE)
