package yo.lib.gl.stage.landscape.parts.horse

import rs.lib.mp.display.DisplayObject
import yo.lib.gl.animals.horse.Horse
import yo.lib.gl.animals.horse.script.HorseBrowseScriptAlpha
import yo.lib.gl.stage.landscape.LandscapePart
import kotlin.random.Random

/** One horse of a WalkingHorsesPart, standing in its area until it browses it. */
class WalkingHorsePart(host: WalkingHorsesPart, role: Int, private val area: HorseWalkingArea) : LandscapePart() {
    private val horse: Horse

    init {
        // The host must already have a view and a landscape, or these throws happen at
        // construction.
        val view = host.view!!
        val vs = view.vectorScale
        horse = Horse(view, role, host.landscape!!.getHorseSource(role))
        // The x is uniform between the area's edges.
        horse.setWorldX((area.left + Random.nextFloat() * (area.right - area.left)) * vs)
        horse.setWorldY(area.y * vs)
        horse.setDirection(if (Random.nextBoolean()) 1 else 2)
    }

    fun getHorse(): Horse = horse

    /** Wanders the area: grazes, walks and turns back at its edges, while the part plays. */
    fun browse() {
        val vs = vectorScale
        val script = HorseBrowseScriptAlpha(horse)
        script.leftEdge = area.left * vs
        script.rightEdge = area.right * vs
        horse.script = script
        // The script takes the part's current play state, so a horse told to browse while paused
        // stays still until doPlay.
        script.setPlay(isPlay)
        script.start()
    }

    override fun doCreateDob(): DisplayObject = horse

    override fun doPlay(play: Boolean) {
        horse.script?.setPlay(play)
    }

    override fun doDispose() {
        // Cancels any running script so it no longer drives a disposed horse.
        horse.script?.cancel()
    }
}
