/*
 * A mutable x, y pair, often reused as an output argument.
 */
package rs.lib.mp.display

class Point @JvmOverloads constructor(var x: Float = 0f, var y: Float = 0f) {
    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}
