package yo.lib.gl.stage.landscape

import yo.lib.gl.stage.sky.ClassicSkyPart

/** A view of the sky alone, shown while the landscape's own views are not there yet. */
class SkyLandscapeView(landscape: Landscape?) : LandscapeView(landscape) {
    init {
        name = "view.sky"
        // addSkyPart also sets skyPart, so doAttach can hide the sky.
        addSkyPart(ClassicSkyPart("sky"))
    }
}
