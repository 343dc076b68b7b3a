package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Ticks once a frame: tick() is called by what draws the frames, and onTick's listeners read
 * deltaMs, the time since the last tick (0 at the first one).
 */
class FrameTicker {
    @JvmField
    var deltaMs = 0L

    @JvmField
    val onTick = Signal<Event>()

    private var lastTime = -1L

    fun tick() {
        val now = TimeUtils.now()
        // The first tick has no earlier one, so its delta is 0 rather than the time since 1970.
        deltaMs = if (lastTime == -1L) 0L else now - lastTime
        lastTime = now
        onTick.dispatch(Event("tick"))
    }
}
