package lib.core.color

object ColorUtil {
    /** The RGB colour darker (amount > 0, toward black) or lighter (amount < 0, toward white) by the share amount. */
    @JvmStatic
    fun shade(rgb: Int, amount: Float): Int {
        var result = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val c = rgb shr shift and 255
            // E.g. c 200: amount 0.25 gives 150, and amount -0.5 gives 227.
            val v = if (amount >= 0) c * (1 - amount) else c + (255 - c) * -amount
            // Clamped so that amounts beyond ±1 cannot spill into the next channel.
            result = result or (v.toInt().coerceIn(0, 255) shl shift)
        }
        return result
    }
}
