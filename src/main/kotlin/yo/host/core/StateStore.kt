package yo.host.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The state a view runs in: whether it is enabled (it shows and animates) and its display mode.
 * onChange tells when either changes.
 */
class StateStore {
    @JvmField
    val onChange = Signal<Event>()

    var isEnabled = true
        set(value) {
            // Setting the current value again dispatches nothing, so listeners see only real
            // changes.
            if (field == value) return
            field = value
            onChange.dispatch(Event(Event.CHANGE))
        }

    var mode = 0
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(Event(Event.CHANGE))
        }
}
