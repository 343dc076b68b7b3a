package yo.lib.mp.model.location.weather

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.time.TimeUtils
import weather.model.WeatherInterval

/**
 * A forecast: weather intervals in time order, each linked to the next.
 */
class ForecastTable {
    private val intervals = ArrayList<WeatherInterval>()

    fun getIntervals(): List<WeatherInterval> = intervals

    /** The index of the interval holding the GMT time, -1 if none does. */
    fun indexOf(gmt: Long): Int = intervals.indexOfFirst { gmt >= it.start && gmt < it.end }

    /** A table of its own with the same intervals. */
    fun copy(): ForecastTable {
        val table = ForecastTable()
        for (interval in intervals) {
            // New intervals are linked among themselves, so the copy's chain never points into the
            // original table.
            val copy = WeatherInterval(interval.start, interval.end)
            copy.weather.copyFrom(interval.weather)
            table.intervals.lastOrNull()?.next = copy
            table.intervals.add(copy)
        }
        return table
    }

    /** Reads {"intervals": [{"start": gmt, "end": gmt, "weather": {...}}, ...]}. */
    fun readJson(json: JsonObject?) {
        // Reading replaces all intervals. A missing or non-array "intervals" leaves the table
        // empty.
        intervals.clear()
        for (item in json?.get("intervals") as? JsonArray ?: JsonArray(emptyList())) {
            val start = TimeUtils.parseGmt(JsonUtil.getString(item, "start"))
            val end = TimeUtils.parseGmt(JsonUtil.getString(item, "end"))
            // Items with no start, or whose end is not after the start (start 10:00, end 10:00),
            // are dropped.
            if (TimeUtils.isUnset(start) || end <= start) continue
            val interval = WeatherInterval(start, end)
            interval.weather.readJson(JsonUtil.getObject(item, "weather"))
            // Links are set as items are added, so a dropped item leaves no gap in the chain.
            intervals.lastOrNull()?.next = interval
            intervals.add(interval)
        }
    }
}
