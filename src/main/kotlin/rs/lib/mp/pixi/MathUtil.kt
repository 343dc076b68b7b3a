package rs.lib.mp.pixi

object MathUtil {
    /** A 4x4 identity matrix, column-major as GL takes it. */
    @JvmStatic
    fun createMatrix(): FloatArray = FloatArray(16).also {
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
}
