package yo.lib.gl.stage.landscape.parts

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.Container
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * A flock of birds (the clip of birdType) flying across the land at the vector height, by day,
 * behind the anchor clip of the parent's content. A bird that has flown out comes back at the
 * other side.
 */
class BirdsPart(distance: Float, name: String, private val anchorName: String) : SpriteTreePart("birds", name, null) {
    @JvmField
    var birdType = "crow"
    private var vectorHeight = 0f

    /**
     * Birds only move while the part plays.
     */
    private val onTick = EventListener<Event> { if (isPlay) fly(stageModel.ticker.deltaMs) }

    init {
        this.distance = distance
    }

    fun setVectorHeight(value: Float) {
        vectorHeight = value
    }

    override fun doAttach() {
        super.doAttach()
        val c = parent!!.contentContainer
        val anchor = c.getChildByName(anchorName) ?: return
        // Inserted at the anchor's index, so the birds draw behind it; without the anchor the dob
        // stays where attach put it.
        c.addChildAt(dob!!, c.getChildren().indexOf(anchor))
    }

    /**
     * Birds only show while it is not dark for humans.
     */
    override fun doNeedContent(): Boolean = !stageModel.light.isDarkForHuman

    override fun doCreateContent(spriteTree: SpriteTree): Container {
        val vs = vectorScale
        val c = Container()
        for (i in 0 until COUNT) {
            val bird = spriteTree.buildDob(birdType)
            // Uneven spacing: at scale 1 the birds start at x 0, 107 and 248.
            bird.x = (i * 90 + i * i * 17) * vs
            // Every other bird flies 12 units lower.
            bird.y = (vectorHeight + i % 2 * 12) * vs
            c.addChild(bird)
        }
        return c
    }

    override fun doAfterAddContent() {
        // The ticker listener lives only while there is content to move.
        stageModel.ticker.onTick.add(onTick)
    }

    override fun doBeforeRemoveContent() {
        stageModel.ticker.onTick.remove(onTick)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        // A light change can bring or take away the birds.
        if (delta.all || delta.light) updateContent()
    }

    private fun fly(dtMs: Long) {
        val vs = vectorScale
        val width = (view.land?.width ?: 0).toFloat()
        for (bird in myContent.getChildren()) {
            bird.x += SPEED * vs * dtMs / 1000f
            // A bird past the land's right edge starts again 20 units off its left edge; without a
            // land the width is 0.
            if (bird.x > width) bird.x = -20 * vs
        }
    }

    private companion object {
        const val COUNT = 3
        /** Vector units a second. */
        const val SPEED = 40f
    }
}
