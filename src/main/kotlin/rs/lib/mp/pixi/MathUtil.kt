package rs.lib.mp.pixi

object MathUtil {
    /** A 4x4 identity matrix, column-major as GL takes it. */
    @JvmStatic
    fun createMatrix(): FloatArray = FloatArray(16).also {
        // Only the diagonal is set; the other twelve entries stay 0 from FloatArray.
        it[0] = 1f
        it[5] = 1f
        it[10] = 1f
        it[15] = 1f
    }

    @JvmStatic
    fun max(a: Float, b: Float, c: Float, d: Float): Float = maxOf(maxOf(a, b), maxOf(c, d))

    @JvmStatic
    fun min(a: Float, b: Float, c: Float, d: Float): Float = minOf(minOf(a, b), minOf(c, d))

    @JvmStatic
    fun ceil(value: Float): Float = kotlin.math.ceil(value)

    /**
     * Exact comparison: floats that differ only by rounding are not equal.
     */
    @JvmStatic
    fun equal(a: Float, b: Float): Boolean = a == b

    /**
     * The value's place between inMin and inMax, put between outMin and outMax; values outside the
     * input range give the nearer end, e.g. map(5, 0, 10, 0, 1) = 0.5 and map(20, 0, 10, 0, 1) = 1.
     */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        // A reversed input range still works: inMin always maps to outMin and inMax to outMax.
        val k = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + k * (outMax - outMin)
    }
}
