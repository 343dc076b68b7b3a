/*
 * Shows the stage's sky as a ClassicSky sized to the view. It is recoloured from the stage model's
 * zenith and horizon colours on attach and whenever the light or the weather changes, the two
 * inputs of those colours.
 */
package yo.lib.gl.stage.sky

import rs.lib.mp.display.DisplayObject
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * The sky of a landscape view: a ClassicSky over the whole view, in the stage model's sky colours.
 */
class ClassicSkyPart(name: String) : LandscapePart(name) {
    private val skyView = ClassicSky()

    fun getSkyView(): ClassicSky = skyView

    override fun doCreateDob(): DisplayObject = skyView

    override fun doInit() {
        // Both renderer and path are lateinit in LighteningBox and must be set here, before it
        // preloads.
        skyView.lightening.renderer = yostage.renderer
        skyView.lightening.path = stageModel.clipDir + "/sky/lightening"
    }

    override fun doAttach() {
        updateColors()
    }

    override fun doLayout() {
        skyView.setSize(view.getWidth(), view.getHeight())
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light || delta.weather) updateColors()
    }

    private fun updateColors() {
        val sky = stageModel.sky
        skyView.setColors(sky.zenithColor, sky.horizonColor)
    }
}
