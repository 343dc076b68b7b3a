package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A moment at a place: a UTC time, now while it is live, and the place's offset from UTC in
 * hours. onChange tells when it was set.
 */
class Moment {
    @JvmField
    val onChange = Signal<Event>()

    var timeZone = 0f
        private set

    var isLive = true
        private set

    private var time = 0L

    fun getTimeMs(): Long = if (isLive) TimeUtils.now() else time

    fun getLocalTimeMs(): Long = getTimeMs() + TimeUtils.hoursToMillis(timeZone)

    fun setTimeZone(hours: Float) {
        if (timeZone == hours) return
        timeZone = hours
        onChange.dispatch(Event(Event.CHANGE))
    }

    /** A fixed time; no longer live. */
    fun setTimeMs(value: Long) {
        isLive = false
        time = value
        onChange.dispatch(Event(Event.CHANGE))
    }

    /** Takes the other moment's time and zone. */
    fun assign(other: Moment) {
        if (isLive == other.isLive && time == other.time && timeZone == other.timeZone) return
        isLive = other.isLive
        time = other.time
        timeZone = other.timeZone
        onChange.dispatch(Event(Event.CHANGE))
    }

    fun setLive() {
        if (isLive) return
        isLive = true
        onChange.dispatch(Event(Event.CHANGE))
    }
}
