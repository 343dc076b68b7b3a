package landscape.aerobus

import rs.lib.mp.display.Container
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.sky.ClassicSkyPart

/**
 * The built-in airport: the sky over a land whose ground line, at the view's horizon level, is the
 * aerobus part's, where its planes take off, land and taxi.
 */
class AerobusLandscape : Landscape() {
    override fun doInit() {
        val view = LandscapeView(this)
        setView(view)
        view.addSkyPart(ClassicSkyPart("sky"))
        val land = LandPart("land")
        view.addLandPart(land)
        val aerobus = AerobusLandscapePart("aerobus", "aerobus")
        val ground = Container()
        ground.name = "aerobus"
        // The manifest's horizon level times the view's vector scale, e.g. 800 × 1.5 = 1200.
        ground.y = info.manifest.defaultView.horizonLevel * view.vectorScale
        // The part's display object is this ground container, which is named like the part.
        aerobus.dob = ground
        land.add(aerobus)
    }
}
