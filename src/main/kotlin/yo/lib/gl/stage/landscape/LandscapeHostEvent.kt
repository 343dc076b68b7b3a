package yo.lib.gl.stage.landscape

import rs.lib.mp.event.Event

/** An event of the host of a landscape for the landscape's listeners. */
open class LandscapeHostEvent(type: String) : Event(type)
