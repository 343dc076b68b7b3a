package yo.lib.gl.stage.model

/**
 * The daylight at the sun's elevation: its intensity, 1 with the sun 6 degrees up or higher, 0
 * with it 12 degrees down or lower, in between in twilight; dark for people below 6 degrees down,
 * the end of civil twilight.
 */
class LightModel {
    /**
     * It starts as NaN, which equals nothing, so the first update always reports a change.
     */
    var sunElevation = Double.NaN
        private set

    var intensity = 1f
        private set

    @JvmField
    var isDarkForHuman = false

    /** Whether the light changed. */
    fun update(elevation: Double): Boolean {
        if (elevation == sunElevation) return false
        sunElevation = elevation
        // The intensity is linear over the 18 degrees from -12 to +6. At -3 degrees it is (−3 +
        // 12) / 18 = 0.5.
        intensity = ((elevation + 12) / 18).toFloat().coerceIn(0f, 1f)
        isDarkForHuman = elevation < -6
        return true
    }
}
