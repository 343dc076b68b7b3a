/*
 * Holds the per-train choices that its carriages read: a carriage color picked once from three
 * weighted options, a doorway flag fixed at construction, and a passenger density redrawn from the
 * hour of day on each randomise call.
 */
package yo.lib.gl.town.train

import kotlin.math.min

import core.math.random.WeightedRandomiser
import app.core.Log

import yo.lib.gl.stage.landscape.LandscapeView

class PassengerTrain(landscapeView: LandscapeView) : Train(landscapeView, "passenger") {
    private val carriageColorRandomiser: WeightedRandomiser<Int>
    val haveDoorways: Boolean

    /**
     * Percentage of full capacity
     */
    var passengerDensity = 0f
    private set

    /**
     * Carriage color
     */
    var carriageColor: Int

    fun randomise() {
        // -1 marks an unpicked color, so later calls keep the first choice.
        if (carriageColor == -1) {
            carriageColor = carriageColorRandomiser.next()
        }
        val hour = stageModel.moment.localRealHour.toFloat()
        val density = PassengerFactory.densityInterpolator.get(hour)
        passengerDensity = density
        // The hourly density is sometimes flipped. A value of 0.3 doubles to 0.6 with chance 0.2
        // and becomes 1 with chance 0.1, while 0.8 halves to 0.4 or drops to 0.1; min then caps
        // the result at 1.
        if (density < 0.5f){
            if (Math.random() < 0.2) passengerDensity *= 2f
            if (Math.random() < 0.1) passengerDensity = 1f
        }
        else {
            if (Math.random() < 0.2) passengerDensity /= 2f
            if (Math.random() < 0.1) passengerDensity = 0.1f
        }
        passengerDensity = min(1f, passengerDensity)
    }

    companion object {
        var testColorIndex = 0
    }

    init {
        this.carriageColorRandomiser = WeightedRandomiser(arrayOf(
            Pair(0.1f, 0x7C3131),
            Pair(0.3f, 0x385675),
            Pair(0.6f, 0x517840)
        )
        )
        carriageColor = -1
        // This is decided once per train, so all of its carriages agree on doorways.
        haveDoorways = Math.random() < 0.5f
        Log.info("testColorIndex=" + testColorIndex % TEST_COLORS.size)
        testColorIndex++
    }
}
