package yo.lib.gl.town.train

import app.render.TouchEvent
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.Stage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * A van of a train, shown by its clip (container): attachX is where the next van couples on, its
 * wheels (wheel1, wheel2 with their rotatedPart) turn as the train runs. It is coloured by the
 * stage's light once on stage and whenever the light or the weather changes; a tap on it goes to
 * doTapDown.
 */
open class Van(val train: Train, val landscapeView: LandscapeView, dob: DisplayObject) {
    /**
     * The clip must be a Container; any other display object fails this cast.
     */
    val container = dob as Container

    val content: DisplayObject
        get() = container

    var attachX = 0f

    var wheelRadius = 1f

    var wheel1: DisplayObject? = null

    var wheel2: DisplayObject? = null

    var wheel1RotatedPart: DisplayObject? = null

    var wheel2RotatedPart: DisplayObject? = null

    val landscapeVectorScale: Float
        get() = landscapeView.vectorScale

    val stageModel: YoStageModel
        get() = train.stageModel

    val stage: Stage?
        get() = container.stage

    val isPlay: Boolean
        get() = train.isPlay

    val worldZ: Float
        get() = train.worldZ

    /** Radians the wheels turn for each pixel run. */
    val dxToAngleFactor: Float
        get() = 1 / wheelRadius

    private val onMotion = EventListener<Event> { e -> if ((e as TouchEvent).isDownAction) doTapDown() }

    fun readWheels(container: Container) {
        wheel1 = container.getChildByName("wheel1")
        wheel2 = container.getChildByName("wheel2")
        // A wheel that is no Container, or is missing, has no rotatedPart.
        wheel1RotatedPart = (wheel1 as? Container)?.getChildByName("rotatedPart")
        wheel2RotatedPart = (wheel2 as? Container)?.getChildByName("rotatedPart")
    }

    fun startSound(path: String, volume: Float) {
        train.startSound(path, volume)
    }

    internal fun stageAdded() {
        val h = HEIGHT * landscapeVectorScale
        // The tap area runs from the rails up HEIGHT scaled units and across the van to attachX;
        // at vector scale 2 it is 340 pixels high.
        container.hitRect = Rectangle(0f, -h, attachX, h)
        container.interactive = true
        container.onMotion.add(onMotion)
        // Subclass setup runs before the first light update, so that update sees it.
        doStageAddedBeforeLight()
        doUpdateLight()
    }

    internal fun stageRemoved() {
        // Undoes the tap listener added in stageAdded.
        container.onMotion.remove(onMotion)
        doStageRemoved()
    }

    internal fun stageModelChange(delta: YoStageModelDelta) {
        doStageModelChange(delta)
    }

    internal open fun playChange(play: Boolean) {
        doPlayChange(play)
    }

    open fun tick(delta: Long) {
    }

    protected open fun doTapDown() {
    }

    protected open fun doUpdateLight() {
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    protected open fun doStageAddedBeforeLight() {
    }

    protected open fun doStageModelChange(delta: YoStageModelDelta) {
        // Only changes that affect colour recolour the van.
        if (delta.all || delta.light || delta.weather) doUpdateLight()
    }

    protected open fun doStageRemoved() {
    }

    private companion object {
        /** Vector units from the rails to the top of a van, for its taps. */
        const val HEIGHT = 170f
    }
}
