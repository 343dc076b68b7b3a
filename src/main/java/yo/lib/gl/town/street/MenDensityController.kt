/*
 * Gives a density for street pedestrians by the local real hour, using a fixed keyframe curve
 * unless debugDensity holds a number.
 */
package yo.lib.gl.town.street

import core.math.Interpolator
import core.math.Keyframe

import yo.lib.gl.stage.model.YoStageModel

class MenDensityController(val stageModel:YoStageModel) {
    var debugDensity = Float.NaN

    fun findCurrentDensity():Float {
        // NaN means no override; any other value is returned as is.
        if (!debugDensity.isNaN()) return debugDensity
        val moment = stageModel.moment
        val momentHour = moment.localRealHour
        return ourDensityInterpolator.get(momentHour)
    }

    companion object {
        private val ourDensityInterpolator:Interpolator
        init {
            // Each pair is an hour and a density; for example, hours 8, 9, 18 and 19 map to 12/12
            // = 1.0, and hour 0 maps to 1/12.
            val x = arrayOf<Array<Float>>(arrayOf(0f, 1f / 12), arrayOf(7f, 4f / 12), arrayOf(8f, 12f / 12), arrayOf(9f, 12f / 12), arrayOf(10f, 7f / 12), arrayOf(17f, 7f / 12), arrayOf(18f, 12f / 12), arrayOf(19f, 12f / 12), arrayOf(21f, 9f / 12), arrayOf(22f, 5f / 12), arrayOf(23f, 2f / 12))
            val keys = x.map { Keyframe(it[0], it[1]) }.toTypedArray()
            ourDensityInterpolator = Interpolator(keys)
        }
    }
}
