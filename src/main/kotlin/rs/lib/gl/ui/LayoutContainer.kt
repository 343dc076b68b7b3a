package rs.lib.gl.ui

import rs.lib.gl.ui.layout.LayoutOptions
import rs.lib.gl.util.BoundsHelper
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A container that places its children by its layout options, if it has any, and takes the size
 * they cover where it has no explicit size; hidden children keep their places. A scrollable one
 * clips its children to its rectangle. Its content plays while it is set to play and is on a
 * stage (doContentPlay tells the changes).
 */
open class LayoutContainer @JvmOverloads constructor(private val layout: LayoutOptions? = null) : Container() {
    /** Told by subclasses when their size follows something else. */
    @JvmField
    val onResize = Signal<Event>()

    @JvmField
    protected var myIsPlay = true

    @JvmField
    protected var myIsContentPlay = false

    fun isPlay(): Boolean = myIsPlay

    fun setPlay(value: Boolean) {
        if (myIsPlay == value) return
        myIsPlay = value
        updateContentPlay()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateContentPlay()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        updateContentPlay()
    }

    private fun updateContentPlay() {
        // Content plays only while set to play and on a stage; either change can flip it.
        val play = myIsPlay && stage != null
        // doContentPlay hears only changes, never the same value twice.
        if (myIsContentPlay == play) return
        myIsContentPlay = play
        doContentPlay(play)
    }

    protected open fun doContentPlay(play: Boolean) {
    }

    /** Runs before the children are disposed. */
    protected open fun doBeforeChildrenDispose() {
    }

    override fun dispose() {
        // Called before super.dispose, while the children still exist.
        doBeforeChildrenDispose()
        super.dispose()
    }

    /** Lays out now what was invalidated. */
    fun apply() = validate()

    fun setScrollable(value: Boolean) {
        setClipToBounds(value)
    }

    override fun doLayout() {
        val layout = layout ?: return
        // NaN when there is no explicit width, and then rows never wrap.
        val maxWidth = explicitWidth
        var x = 0f
        var y = 0f
        var rowHeight = 0f
        var right = 0f
        for (child in children) {
            // Validated first so that its size is current.
            if (child is UiComponent) child.validate()
            val w = if (child is UiComponent) child.width else BoundsHelper.getWidth(child)
            val h = if (child is UiComponent) child.height else BoundsHelper.getHeight(child)
            // A child wider than the width still starts its own row, rather than leaving an empty
            // row behind.
            if (!layout.singleRow && x > 0 && !maxWidth.isNaN() && x + w > maxWidth) {
                x = 0f
                y += rowHeight + layout.gap
                rowHeight = 0f
            }
            child.x = x
            child.y = y
            right = maxOf(right, x + w)
            rowHeight = maxOf(rowHeight, h)
            x += w + layout.gap
        }
        // E.g. two rows of heights 30 and 20 with gap 10: height 30 + 10 + 20 = 60.
        setSizeInternal(right, y + rowHeight, false)
    }
}
