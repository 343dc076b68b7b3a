package stage.landscape.binding

import rs.lib.mp.display.Stage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.YoStage

/**
 * Binds a stage's landscape to the scene around it: the scene's root is cleared with the colour of
 * the landscape's air (day, night or overcast), so what the landscape leaves uncovered matches it.
 */
class LandscapeBinder(private val root: Stage, private val stage: YoStage) {
    /**
     * The same listener object is passed to add and remove, so dispose undoes start.
     */
    private val onModelChange = EventListener<Event> { update() }

    fun start() {
        stage.model.onChange.add(onModelChange)
        // Sets the background at once, without waiting for the first model change.
        update()
    }

    fun dispose() {
        stage.model.onChange.remove(onModelChange)
    }

    private fun update() {
        val color = stage.model.air.airColor
        val background = root.backgroundColor
        // airColor is 0xRRGGBB, and each byte becomes 0..1, e.g. 0x80 gives about 0.502. Index 3
        // is left as is.
        background[0] = (color shr 16 and 0xff) / 255f
        background[1] = (color shr 8 and 0xff) / 255f
        background[2] = (color and 0xff) / 255f
    }
}
