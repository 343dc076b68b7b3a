package yo.lib.gl.stage.landscape.parts

import yo.lib.mp.model.location.season.SeasonRegistry

/**
 * A ground seen through the air: its clip's children, from the first (the farthest, at
 * farDistance) to the last (the nearest, at nearDistance), are coloured by their distances, with
 * snow in winter when it snows on it.
 */
open class AirCoveredPart(name: String?, private val nearDistance: Float, private val farDistance: Float) :
    StaticObjectPart(name, farDistance) {

    override fun doUpdate() {
        // Snow shows always when getSnowAlways() says so, else only in winter for a part with
        // snowInWinter.
        val snow = getSnowAlways() || snowInWinter && stageModel.day.seasonId == SeasonRegistry.WINTER
        val children = contentContainer.getChildren()
        for ((i, child) in children.withIndex()) {
            // Example: three children get k 0, 0.5 and 1, so far, midway and near distances; a
            // single child sits midway.
            val k = if (children.size > 1) i / (children.size - 1f) else 0.5f
            setDistanceColorTransform(child, farDistance + (nearDistance - farDistance) * k, if (snow) "snow" else material)
        }
    }
}
