package rs.lib.gl.ui

/** A skin with a pressed look. */
interface IPressable {
    /**
     * True for the pressed look, false to restore the normal one.
     */
    fun setPressed(value: Boolean)
}
