package yo.lib.gl.stage.landscape.parts.garland

import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

/** The new year's garland, the season's clip of its name: shown in the new year days, glowing after dark. */
class GarlandPart(name: String) : LandscapePart(name) {
    override fun doAttach() = update()

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.day || delta.light) update()
    }

    private fun update() {
        // Both callers expect the dob to exist once the part is attached.
        val dob = dob!!
        dob.isVisible = stageModel.day.isNewYear()
        // A light change can flip darkness, which switches to the "light" material: full
        // brightness and no haze.
        setDistanceColorTransform(dob, distance, if (stageModel.light.isDarkForHuman) "light" else null)
    }
}
