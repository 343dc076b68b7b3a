package yo.lib.model.location.moment

import yo.lib.mp.model.location.weather.ForecastTable
import yo.lib.mp.model.location.weather.TemperatureRange

/**
 * The forecast a moment model's days are read from. setForecast gathers a new one; apply() takes
 * it in.
 */
class MomentDay {
    private var forecast: ForecastTable? = null
    private var pending: ForecastTable? = null
    private var isPending = false

    fun setForecast(value: ForecastTable?) {
        // Held until apply(), so readers keep the current forecast; isPending lets a null forecast
        // be applied too.
        pending = value
        isPending = true
    }

    fun apply() {
        if (!isPending) return
        isPending = false
        forecast = pending
        pending = null
    }

    /**
     * The lowest and the highest forecast temperature of the GMT span, each at the middle of its
     * interval (within the span); null when the forecast has none there.
     */
    fun findForecastTemperatureRangeGmtForGmtRange(from: Long, to: Long): TemperatureRange? {
        var low: TemperatureRange.Point? = null
        var high: TemperatureRange.Point? = null
        for (interval in forecast?.getIntervals() ?: return null) {
            // Only intervals overlapping the span count; one that merely touches an end is
            // skipped.
            if (interval.end <= from || interval.start >= to) continue
            val t = interval.weather.temperature.get()
            // Intervals with no known temperature are skipped.
            if (t.isNaN()) continue
            // The midpoint is clamped into the span: an interval from 10 to 20 seen through a span
            // from 0 to 12 is placed at 12.
            val time = ((interval.start + interval.end) / 2).coerceIn(from, to)
            // Ties keep the earlier interval.
            if (low == null || t < low.temperature) low = TemperatureRange.Point(time, t)
            if (high == null || t > high.temperature) high = TemperatureRange.Point(time, t)
        }
        return if (low == null || high == null) null else TemperatureRange(low, high)
    }
}
