package weather.model.data.number

/**
 * A temperature in degrees Celsius; NaN when not known.
 */
class TemperatureNumber {
    private var value = Float.NaN

    fun get(): Float = value

    fun getValue(): Float = value

    fun set(value: Float) {
        this.value = value
    }

    fun set(other: TemperatureNumber) {
        value = other.value
    }

    /** Moves the value toward other's: phase 0 keeps it, 1 takes other's. */
    fun blend(other: TemperatureNumber, phase: Float) {
        // E.g. 10 toward 20 at phase 0.25 gives 12.5. A NaN on either side gives NaN.
        value += (other.value - value) * phase
    }
}
