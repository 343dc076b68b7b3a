package rs.lib.gl.ui

import rs.lib.mp.display.Rectangle

/**
 * A UI component that holds other display objects and can clip them to its own rectangle.
 */
open class Container : UiComponent() {
    private var clipToBounds = false

    fun setClipToBounds(value: Boolean) {
        clipToBounds = value
        // The clip is fixed at the current size; setSizeInternal renews it on a resize.
        clipRect = if (value) Rectangle(0f, 0f, width, height) else null
    }

    override fun setSizeInternal(width: Float, height: Float, invalidate: Boolean): Boolean {
        val changed = super.setSizeInternal(width, height, invalidate)
        // Only a real size change renews the clip.
        if (changed && clipToBounds) setClipToBounds(true)
        return changed
    }
}
