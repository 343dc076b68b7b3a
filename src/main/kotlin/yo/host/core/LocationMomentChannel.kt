package yo.host.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import yo.host.MomentChangeEvent

/**
 * The location and moment shown, for the whole host: a view tells which location it shows and its
 * moment, and onMomentChange tells every listener (a MomentChangeEvent) then and whenever that
 * moment changes, so the other views can follow.
 */
class LocationMomentChannel {
    @JvmField
    val onMomentChange = Signal<Event>()

    private var locationId: String? = null
    private var moment: Moment? = null

    private val onChange = EventListener<Event> { dispatch() }

    fun setLocation(locationId: String, moment: Moment) {
        // Unhooks the previous moment first, so a view that moved to another location no longer
        // dispatches for the old one.
        this.moment?.changeEvent?.remove(onChange)
        this.locationId = locationId
        this.moment = moment
        moment.changeEvent.add(onChange)
        dispatch()
    }

    private fun dispatch() {
        // Only reached after setLocation, so both values are set.
        onMomentChange.dispatch(MomentChangeEvent(locationId!!, moment!!))
    }
}
