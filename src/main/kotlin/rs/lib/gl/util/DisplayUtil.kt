package rs.lib.gl.util

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point

object DisplayUtil {
    /** Writes the width and height the display object covers into out. */
    @JvmStatic
    fun getSize(dob: DisplayObject, out: Point): Point {
        // Both values include the object's scale; out is returned for chaining.
        out.x = BoundsHelper.getWidth(dob)
        out.y = BoundsHelper.getHeight(dob)
        return out
    }
}
