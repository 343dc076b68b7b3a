package yo.lib.mp.model.location.weather

/**
 * The lowest and the highest temperature of a time span with their times, in either order.
 */
class TemperatureRange(@JvmField val start: Point, @JvmField val end: Point) {

    class Point(@JvmField var time: Long, @JvmField val temperature: Float)

    /** Turns GMT times into local times of a zone hours away from GMT. */
    fun applyTimeZone(timeZone: Float) {
        /**
         * 5.5 hours gives 19800000 ms, and a negative zone moves the times back. The times change
         * in place, so a second call shifts them again.
         */
        val offset = (timeZone * 3600000f).toLong()
        start.time += offset
        end.time += offset
    }
}
