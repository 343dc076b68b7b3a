package yo.lib.gl.stage.landscape.parts.horse

import rs.lib.mp.task.LoadTask
import yo.lib.gl.stage.landscape.LandscapePart

/**
 * A part of horses (and cows) that walk in its areas, each a WalkingHorsePart. It preloads the
 * horse and cow sprites, so that horse parts can be made at once.
 */
open class WalkingHorsesPart(name: String?) : LandscapePart(name) {
    @JvmField
    val areas = ArrayList<HorseWalkingArea>()

    /** A horse part of the role (0 a horse, 1 a cow) standing at a random place of the area, not yet added. */
    fun createHorsePart(role: Int, area: HorseWalkingArea): WalkingHorsePart = WalkingHorsePart(this, role, area)

    fun removeAll() {
        // Each dispose must take the child out of children, or this loop never ends.
        while (children.isNotEmpty()) children[0].dispose()
    }

    override fun doCreatePreloadTask(): LoadTask = object : LoadTask() {
        override fun doStart() {
            // Two source requests, one for each role. done() fires only when both callbacks have
            // come back.
            var count = 2
            for (role in 0..1) landscape!!.requestHorseSource(role) { if (--count == 0) done() }
        }
    }
}
