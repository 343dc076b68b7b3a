package rs.lib.mp.display

/**
 * An axis-aligned rectangle; a clip rectangle with no area clips nothing.
 */
class Rectangle @JvmOverloads constructor(
    var x: Float = 0f,
    var y: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f
) {
    val area: Float
        get() = width * height

    /**
     * Never equal to null.
     */
    fun isEqual(r: Rectangle?): Boolean =
        r != null && x == r.x && y == r.y && width == r.width && height == r.height

    /**
     * Right and bottom edges are exclusive, so a zero or negative width contains nothing.
     */
    fun contains(px: Float, py: Float): Boolean =
        px >= x && px < x + width && py >= y && py < y + height

    override fun toString() = "[$x, $y, $width, $height]"
}
