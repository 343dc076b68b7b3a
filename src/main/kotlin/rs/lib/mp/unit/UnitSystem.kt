package rs.lib.mp.unit

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import kotlin.math.roundToInt

/**
 * The units values are shown in: metric (degrees Celsius) or imperial (degrees Fahrenheit). The
 * app's values are metric. changeEvent is for listeners to the current system; this build has no
 * unit setting, so the current system is metric and it never fires.
 */
class UnitSystem private constructor(private val metric: Boolean) {

    fun isMetric(): Boolean = metric

    companion object {
        @JvmField
        val changeEvent = Signal<Event>()

        @JvmStatic
        val current = UnitSystem(true)

        /** The metric value of the aspect ("temperature") in the current system, rounded, with its unit when asked. */
        @JvmStatic
        fun formatValue(aspect: String, value: Float, withUnit: Boolean): String {
            val metric = current.metric
            // Celsius to Fahrenheit: e.g. 20 gives 20 * 9 / 5 + 32 = 68.
            val v = if (aspect == "temperature" && !metric) value * 9 / 5 + 32 else value
            // Only temperature has a unit; other aspects are shown as a bare number.
            val unit = if (aspect != "temperature") "" else if (metric) " °C" else " °F"
            // roundToInt rounds halves up, e.g. 2.5 to 3 and -2.5 to -2, and throws on NaN.
            return v.roundToInt().toString() + if (withUnit) unit else ""
        }
    }
}
