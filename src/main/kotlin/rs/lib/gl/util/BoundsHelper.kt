/*
 * Measures display objects by kind; a container is measured from its visible children in turn, so
 * nested containers recurse to their leaves, and other kinds count as 0.
 */
package rs.lib.gl.util

import app.render.TextureSprite
import app.render.UnitQuad
import rs.lib.gl.ui.UiComponent
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import kotlin.math.abs

/**
 * The size a display object covers in its parent, with its scale: a sprite's quad, a UI
 * component's rectangle, or the span of a container's visible children.
 */
object BoundsHelper {
    @JvmStatic
    fun getWidth(dob: DisplayObject): Float = when (dob) {
        is UnitQuad -> dob.width * abs(dob.scaleX)
        is TextureSprite -> dob.width
        is UiComponent -> dob.width * abs(dob.scaleX)
        is Container -> span(dob, true) * abs(dob.scaleX)
        else -> 0f
    }

    @JvmStatic
    fun getHeight(dob: DisplayObject): Float = when (dob) {
        is UnitQuad -> dob.height * abs(dob.scaleY)
        is TextureSprite -> dob.height
        is UiComponent -> dob.height * abs(dob.scaleY)
        is Container -> span(dob, false) * abs(dob.scaleY)
        else -> 0f
    }

    /**
     * Spans from the lowest start to the farthest end along one axis; for example children at x 10
     * width 20 and x 50 width 5 span 55 - 10 = 45.
     */
    private fun span(c: Container, horizontal: Boolean): Float {
        var min = Float.MAX_VALUE
        var max = -Float.MAX_VALUE
        for (child in c.children) {
            if (!child.isVisible) continue
            val start = if (horizontal) child.x else child.y
            val size = if (horizontal) getWidth(child) else getHeight(child)
            min = minOf(min, start)
            max = maxOf(max, start + size)
        }
        // No visible child leaves max below min, giving 0.
        return if (max < min) 0f else max - min
    }
}
