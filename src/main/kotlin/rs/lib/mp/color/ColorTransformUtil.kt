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
        // Multipliers combine as a product; the own offset is scaled by the parent multiplier,
        // then the parent offset is added. Example: own m 0.5 o 0.2 and parent m 0.5 o 0.1 give m
        // 0.25 and o 0.2.
        for (i in 0..3) {
            val m = own[i] * parent[i]
            val o = own[i + 4] * parent[i] + parent[i + 4]
            // Both values are computed before either is written, so out may be own or parent.
            out[i] = m
            out[i + 4] = o
        }
        return out
    }

    /** Fills with the RGB colour, keeping alpha. */
    @JvmStatic
    fun setColor(ct: FloatArray, rgb: Int) {
        // Zero multipliers drop the source colour, leaving only the offset colour; indexes 3 and 7
        // (alpha) are untouched.
        ct[0] = 0f
        ct[1] = 0f
        ct[2] = 0f
        ct[4] = (rgb shr 16 and 255) / 255f
        ct[5] = (rgb shr 8 and 255) / 255f
        ct[6] = (rgb and 255) / 255f
    }

    /** [own] then [parent], into [own]. */
    @JvmStatic
    fun concat(own: FloatArray, parent: FloatArray): FloatArray = concat(own, parent, own)

    /** Moves the colours toward the RGB colour by amount (0..1), keeping alpha. */
    @JvmStatic
    fun setTint(ct: FloatArray, rgb: Int, amount: Float) {
        val k = 1 - amount
        for (i in 0..2) {
            ct[i] = k
            // Shifts of 16, 8 and 0 pick red, green and blue. Example: amount 0.25 gives
            // multiplier 0.75 plus a quarter of the target channel.
            ct[i + 4] = (rgb shr (16 - 8 * i) and 255) / 255f * amount
        }
    }

    /** Multiplies the colours toward the RGB colour by amount (0..1), as a coloured glass does; keeps alpha. */
    @JvmStatic
    fun blend(ct: FloatArray, rgb: Int, amount: Float) {
        for (i in 0..2) {
            // Amount 0 gives 1 (no change); amount 1 gives the channel's own value. Offsets are
            // cleared.
            ct[i] = 1 - amount * (1 - (rgb shr (16 - 8 * i) and 255) / 255f)
            ct[i + 4] = 0f
        }
    }

    @JvmStatic
    fun copy(src: FloatArray, dst: FloatArray) {
        src.copyInto(dst, 0, 0, 8)
    }
}
