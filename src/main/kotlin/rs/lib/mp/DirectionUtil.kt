package rs.lib.mp

/** Directions of actors: LEFT (1) and RIGHT (2). */
object DirectionUtil {
    /**
     * toSign treats every value other than LEFT, unknown ones included, as right.
     */
    const val LEFT = 1
    const val RIGHT = 2

    /** -1 for left, 1 for right. */
    @JvmStatic
    fun toSign(direction: Int): Int = if (direction == LEFT) -1 else 1
}
