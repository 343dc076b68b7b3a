package rs.lib.gl.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The top edge of a HUD area that controls below it overlap, -1 when there is none. The dispatcher
 * fires when it moves.
 */
class HudConflict {
    val dispatcher = Signal<Event>()

    var top = -1
        set(value) {
            // Setting the same value fires nothing, so listeners hear only real moves.
            if (field == value) return
            field = value
            dispatcher.dispatch(null)
        }
}
