package rs.lib.gl.ui.layout

/**
 * How a LayoutContainer places its children: left to right with a gap between them, wrapping into
 * rows at its width unless singleRow is set.
 */
class LayoutOptions {
    @JvmField
    var singleRow = false

    var gap = 0f
        private set

    /**
     * The gap is set in whole units and kept as a float for layout arithmetic.
     */
    fun setGap(value: Int) {
        gap = value.toFloat()
    }
}
