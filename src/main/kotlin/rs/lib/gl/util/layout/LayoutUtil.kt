package rs.lib.gl.util.layout

import app.render.TextureSprite
import rs.lib.gl.ui.UiComponent
import rs.lib.gl.util.BoundsHelper
import rs.lib.mp.display.DisplayObject
import kotlin.math.abs

object LayoutUtil {
    /** Makes the display object cover width x height: sizes a sprite or component, scales others. */
    @JvmStatic
    fun fit(dob: DisplayObject, width: Float, height: Float) {
        when (dob) {
            is UiComponent -> dob.setSize(width, height)
            is TextureSprite -> dob.setSize(width, height)
            else -> {
                // The current scale is divided out to get the unscaled size, so repeated fits do
                // not compound.
                val w = BoundsHelper.getWidth(dob) / abs(dob.scaleX)
                val h = BoundsHelper.getHeight(dob) / abs(dob.scaleY)
                // A zero size leaves the scale as it is, so nothing is divided by zero.
                if (w > 0) dob.scaleX = width / w
                if (h > 0) dob.scaleY = height / h
            }
        }
    }
}
