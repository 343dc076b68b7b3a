package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * Tells onChange's listeners when the date turns at the moment's place: a second past each local
 * midnight of its time zone.
 */
class DateChangeMonitor(private val moment: Moment) {
    @JvmField
    val onChange = Signal<Event>()

    private val timer = Timer(DAY_MS)

    private val onTick = EventListener<Event> {
        // Rescheduled before the listeners run, so each day's delay is worked out again instead of
        // repeating a fixed one.
        schedule()
        onChange.dispatch(Event(Event.CHANGE))
    }

    init {
        timer.onTick.add(onTick)
        schedule()
    }

    fun dispose() {
        timer.dispose()
    }

    private fun schedule() {
        // Stopped first, as start() does nothing on a running timer and the new delay would not
        // apply.
        timer.stop()
        val local = TimeUtils.getLocalNow(moment.timeZone)
        // To one second past the next local midnight; e.g. at 23:00 local the delay is 3600000 +
        // 1000 = 3601000 ms.
        timer.setDelay(TimeUtils.getDayStart(local) + DAY_MS + 1000 - local)
        timer.start()
    }

    private companion object {
        const val DAY_MS = 86400000L
    }
}
