package yo.lib.gl.stage

import app.render.GlRenderer
import rs.lib.mp.display.Container
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.model.location.moment.MomentModel

/**
 * The stage of the app's landscapes, a display node on a renderer's stage. It holds the stage
 * model and the landscape it shows: the landscape gets the stage's size as its viewport, is
 * attached while it is the stage's, and plays while the model plays. The model's ticker ticks
 * once a frame, before the frame's transforms are computed.
 */
class YoStage(val renderer: GlRenderer) : Container() {
    val model = YoStageModel(MomentModel())

    val textureController = TextureController(renderer)

    var isParallaxEnabled = true

    private var viewportWidth = 0
    private var viewportHeight = 0

    /**
     * Reads the landscape at event time, so play changes follow whichever landscape is current.
     */
    private val onPlayChange = EventListener<Event> { landscape?.setPlay(model.isPlay()) }

    init {
        name = "YoStage"
        model.onPlayChange.add(onPlayChange)
    }

    /** The landscape shown; a landscape set here must have been initialised with this stage. */
    var landscape: Landscape? = null
        set(value) {
            val old = field
            // Setting the same landscape again does nothing, so it is not disposed and re-added.
            if (old === value) return
            if (old != null) {
                // The replaced landscape is stopped and detached before removal, and disposed
                // last; this setter owns it.
                old.setPlay(false)
                old.detach()
                removeChild(old)
                old.dispose()
            }
            field = value
            if (value != null) {
                // Index 0 puts the landscape under every other child.
                addChildAt(value, 0)
                // The viewport is set only once it is known. Otherwise updateTransform sets it on
                // the first frame with a sized stage.
                if (viewportWidth > 0 && viewportHeight > 0) value.setViewport(viewportWidth, viewportHeight)
                value.attach()
                value.setPlay(model.isPlay())
            }
        }

    override fun updateTransform() {
        val stage = stage
        if (stage != null && stage.width > 0 && stage.height > 0 &&
            (stage.width != viewportWidth || stage.height != viewportHeight)
        ) {
            // Updated only on a real size change, and never to a zero size.
            viewportWidth = stage.width
            viewportHeight = stage.height
            landscape?.setViewport(viewportWidth, viewportHeight)
        }
        // The ticker ticks before the children's transforms, so moves made by tick listeners show
        // in this frame.
        model.ticker.tick()
        super.updateTransform()
    }

    override fun dispose() {
        // Cleared through the setter, so the landscape is stopped, detached and disposed before
        // the model is.
        landscape = null
        model.onPlayChange.remove(onPlayChange)
        model.dispose()
        textureController.dispose()
        super.dispose()
    }
}
