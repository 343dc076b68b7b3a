package rs.lib.mp.color

/**
 * Colour transforms as 8 floats: red, green, blue and alpha multipliers, then the four offsets
 * (0..1). A colour c becomes c * multiplier + offset.
 */
object ColorTransformUtil {
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** [own] applied first, then [parent]; the result goes into [out], which may be either. */
    @JvmStatic
    fun concat(own: FloatArray, parent: FloatArray, out: FloatArray): FloatArray {
        for (i in 0..3) {
            val m = own[i] * parent[i]
            val o = own[i + 4] * parent[i] + parent[i + 4]
            out[i] = m
            out[i + 4] = o
        }
        return out
    }

    /** Fills with the RGB colour, keeping alpha. */
    @JvmStatic
    fun setColor(ct: FloatArray, rgb: Int) {
        ct[0] = 0f
        ct[1] = 0f
        ct[2] = 0f
        ct[4] = (rgb shr 16 and 255) / 255f
        ct[5] = (rgb shr 8 and 255) / 255f
        ct[6] = (rgb and 255) / 255f
    }
}
