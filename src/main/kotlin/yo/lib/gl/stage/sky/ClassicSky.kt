package yo.lib.gl.stage.sky

import app.render.UnitQuad
import rs.lib.mp.display.Container

/** The sky's display: a quad with the sky's gradient, from the zenith at the top to the horizon at the bottom. */
class ClassicSky : Container() {
    private val gradient = UnitQuad()
    private var width = 0f

    init {
        gradient.name = "gradient"
        addChild(gradient)
    }

    fun getWidth(): Float = width

    fun setSize(width: Float, height: Float) {
        this.width = width
        gradient.setSize(width, height)
    }

    fun setColors(zenith: Int, horizon: Int) {
        gradient.setVertexColor(0, zenith)
        gradient.setVertexColor(1, zenith)
        gradient.setVertexColor(2, horizon)
        gradient.setVertexColor(3, horizon)
    }
}
