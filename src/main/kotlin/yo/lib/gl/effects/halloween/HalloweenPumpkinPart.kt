package yo.lib.gl.effects.halloween

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.Container
import yo.lib.gl.stage.landscape.parts.SpriteTreePart
import yo.lib.gl.stage.model.YoStageModelDelta
import kotlin.random.Random

/**
 * A Halloween pumpkin (the clip "pumpkin") at x, y (vector units) in the days of Halloween, at its
 * identity scale give or take scaleRadiusPercent of it.
 */
class HalloweenPumpkinPart(distance: Float) : SpriteTreePart("halloween", "halloweenPumpkin", null) {
    @JvmField
    var x = 0f

    @JvmField
    var y = 0f

    @JvmField
    var scaleRadiusPercent = 0f

    @JvmField
    var identityScale = 1f

    init {
        this.distance = distance
    }

    /**
     * The pumpkin exists only on Halloween days; a day change adds or drops it.
     */
    override fun doNeedContent(): Boolean = stageModel.day.isHalloween()

    override fun doCreateContent(spriteTree: SpriteTree): Container {
        val vs = vectorScale
        val c = Container()
        val pumpkin = spriteTree.buildDob("pumpkin")
        // Example: scaleRadiusPercent 0.1 and identityScale 1 give a scale between 0.9 and 1.1,
        // times vectorScale. It is a fraction, and it is drawn anew on each rebuild.
        val scale = identityScale * (1 + scaleRadiusPercent * (2 * Random.nextFloat() - 1)) * vs
        pumpkin.x = x * vs
        pumpkin.y = y * vs
        pumpkin.scaleX = scale
        pumpkin.scaleY = scale
        setDistanceColorTransform(pumpkin, distance)
        c.addChild(pumpkin)
        return c
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        // A rebuild also draws a new random scale, so the pumpkin's size may change on a day
        // change.
        if (delta.all || delta.day) updateContent()
    }
}
