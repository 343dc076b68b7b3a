package yo.lib.gl.stage.sky

import yo.lib.gl.stage.model.LightModel

/**
 * The colours of the sky, from its zenith to its horizon: blue by day, dark at night and between
 * them in twilight, following the light; grey under an overcast sky.
 */
class SkyModel {
    var zenithColor = DAY_ZENITH
        private set
    var horizonColor = DAY_HORIZON
        private set

    fun update(light: LightModel, overcast: Boolean) {
        val k = light.intensity
        // Intensity 0 gives the night colours and 1 the day or overcast ones. At 0.5 the sky is
        // halfway between.
        zenithColor = mixRgb(NIGHT_ZENITH, if (overcast) OVERCAST else DAY_ZENITH, k)
        horizonColor = mixRgb(NIGHT_HORIZON, if (overcast) OVERCAST else DAY_HORIZON, k)
    }

    /** The colour at a ratio of the way down from the zenith (0) to the horizon (255). */
    fun findGradientColorForRatio(ratio: Int): Int = mixRgb(zenithColor, horizonColor, ratio / 255f)

    companion object {
        private const val DAY_ZENITH = 0x3a7bd5
        private const val DAY_HORIZON = 0xa9d3f5
        private const val NIGHT_ZENITH = 0x0b1026
        private const val NIGHT_HORIZON = 0x1d2a4a
        private const val OVERCAST = 0x9aa3ab
    }
}

/** The RGB colour k of the way from a to b. */
fun mixRgb(a: Int, b: Int, k: Float): Int {
    var result = 0
    for (shift in intArrayOf(16, 8, 0)) {
        val ca = a shr shift and 255
        val cb = b shr shift and 255
        // Each channel is truncated and clamped, so k outside 0 to 1 still gives a valid byte.
        result = result or ((ca + (cb - ca) * k).toInt().coerceIn(0, 255) shl shift)
    }
    return result
}
