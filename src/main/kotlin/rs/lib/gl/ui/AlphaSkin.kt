package rs.lib.gl.ui

import app.render.UnitQuad

/**
 * A plain skin drawn at skinAlpha. While it conflicts with a HUD area it is drawn opaque, so the
 * control stays readable over the HUD.
 */
open class AlphaSkin : UnitQuad() {
    var skinAlpha = 1f
        set(value) {
            field = value
            apply()
        }

    var isConflicting = false
        set(value) {
            field = value
            apply()
        }

    fun apply() {
        // Both setters call this, so either change takes effect at once.
        alpha = if (isConflicting) 1f else skinAlpha
    }
}
