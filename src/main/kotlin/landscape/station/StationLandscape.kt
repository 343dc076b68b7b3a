package landscape.station

import app.render.UnitQuad
import rs.lib.mp.display.DisplayObject
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.gl.town.TownPart

/**
 * The built-in station landscape: a town's railway station under the sky, its ground a flat
 * colour from the horizon down, with the town's trains and people (TownPart).
 */
class StationLandscape : Landscape() {
    override fun doInit() {
        val view = LandscapeView(this)
        view.setParallaxFocalLength(1f)
        view.setParallaxDistanceToLand(500f)
        setView(view)
        view.addSkyPart(ClassicSkyPart("sky"))
        val land = LandPart("land")
        view.addLandPart(land)
        // Added before the town, so the ground is drawn beneath it.
        land.add(GroundPart())
        val town = TownPart("town")
        // The positions of the rails, street and stop, in the land's coordinates.
        town.railsY = 880f
        town.streetY = 960f
        town.stopX = 250f
        town.setDistance(100f)
        land.add(town)
    }

    private class GroundPart : LandscapePart("ground") {
        override fun doCreateDob(): DisplayObject = UnitQuad().also { it.setColor(0x7A7F6A) }

        override fun doLayout() {
            // Only valid while the part sits in a LandPart; anywhere else the cast throws.
            val land = parent as LandPart
            val quad = dob as UnitQuad
            // From the sky's horizon to the bottom: with height 1000 and horizon 700 the quad is
            // 300 high.
            quad.y = land.skyHorizonLevel.toFloat()
            quad.setSize(land.width.toFloat(), (land.height - land.skyHorizonLevel).toFloat())
        }
    }
}
