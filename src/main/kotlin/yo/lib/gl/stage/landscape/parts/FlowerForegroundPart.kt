package yo.lib.gl.stage.landscape.parts

/**
 * The plants in front of the land: a season book of its own, of the sprite trees in assetsDir,
 * without the land's sky stub, shifted down by vectorVerticalShift (vector units).
 */
class FlowerForegroundPart(name: String) : SpriteTreeSeasonBook(name) {
    @JvmField
    var vectorVerticalShift = 0f

    init {
        // Not in the land role, so the book has no sky stub of the land.
        myIsLandRole = false
    }

    override fun doAfterAttachSeason() {
        // Set after every season attach, since each season brings a new display object.
        dob!!.y = vectorVerticalShift * vectorScale
    }
}
