package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A moment at a place: a GMT time, now while it is live, and the place's offset from GMT in hours.
 * Local times are the place's clock. Setters gather a change; commit() tells changeEvent's
 * listeners of it. With the local lock a fixed moment keeps its local time when the zone changes.
 */
class Moment {
    @JvmField
    val changeEvent = Signal<Event>()

    var timeZone = 0f
        private set

    var isLive = true
        private set

    private var time = 0L
    private var isLocalLock = false
    private var isChanged = false

    /**
     * A live moment reads the clock on every call, so two calls may differ.
     */
    fun getTimeMs(): Long = if (isLive) TimeUtils.now() else time

    fun getLocalTimeMs(): Long = TimeUtils.toLocalTime(getTimeMs(), timeZone)

    /** The local hour of the day, 0 to 24 with its fraction. */
    val localRealHour: Float
        get() = Math.floorMod(getLocalTimeMs(), DAY_MS) / 3600000f

    /** The start of the moment's local day, in local time. */
    fun getDayStart(): Long = TimeUtils.getDayStart(getLocalTimeMs())

    /**
     * Compares the moment's local date with today's date at the same offset.
     */
    fun isToday(): Boolean = TimeUtils.daysBetween(getLocalTimeMs(), TimeUtils.getLocalNow(timeZone)) == 0L

    /** A live moment is the earliest one shown: it cannot step back. */
    fun isAtLimit(): Boolean = isLive

    fun setTimeZone(hours: Float) {
        if (timeZone == hours) return
        // Keeps the local clock time: e.g. going from +2 to +3 takes one hour off the GMT time.
        if (isLocalLock && !isLive) time -= TimeUtils.hoursToMillis(hours) - TimeUtils.hoursToMillis(timeZone)
        timeZone = hours
        isChanged = true
    }

    fun setLocalLock(value: Boolean) {
        isLocalLock = value
    }

    /** A fixed GMT time; no longer live. */
    fun setTimeMs(value: Long) {
        // Setting the same fixed time again is no change; leaving live always is.
        if (!isLive && time == value) return
        isLive = false
        time = value
        isChanged = true
    }

    fun setLive() {
        if (isLive) return
        isLive = true
        isChanged = true
    }

    /**
     * Moves to the local day of the local time, keeping the local time of day; today goes live
     * again.
     */
    fun setLocalDay(localTime: Long) {
        val day = TimeUtils.getDayStart(localTime)
        // A day that is today makes the moment live rather than a fixed time of today.
        if (day == TimeUtils.getDayStart(TimeUtils.getLocalNow(timeZone))) {
            setLive()
            return
        }
        // The new local day start plus the current local time of day, turned back to GMT by taking
        // off the offset.
        setTimeMs(day + getLocalTimeMs() - getDayStart() - TimeUtils.hoursToMillis(timeZone))
    }

    /** One day back, and tells of it. */
    fun stepBack() {
        // One day earlier in local time lands on the day before; setLocalDay keeps the time of
        // day.
        setLocalDay(getLocalTimeMs() - DAY_MS)
        commit()
    }

    /** Takes the other moment's time and zone; commit() tells of a change. */
    fun assign(other: Moment) {
        // An equal moment is no change, so commit() stays quiet.
        if (isLive == other.isLive && time == other.time && timeZone == other.timeZone) return
        isLive = other.isLive
        time = other.time
        timeZone = other.timeZone
        isChanged = true
    }

    fun commit() {
        if (!isChanged) return
        // Cleared before the dispatch, so a listener calling commit() dispatches nothing without a
        // new change.
        isChanged = false
        changeEvent.dispatch(Event(Event.CHANGE))
    }

    private companion object {
        const val DAY_MS = 86400000L
    }
}
