/*
 * Shows one snowman clip, in winter only, at vectorX, vectorY scaled to pixels. It asks for its
 * content again whenever the day or everything changes, since the season comes from the day.
 */
package yo.lib.gl.stage.landscape.parts

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.Container
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.mp.model.location.season.SeasonRegistry

/** A snowman at vectorX, vectorY (its clip "snowman"), in winter. */
class SnowmanPart(name: String) : SpriteTreePart("snowman", name, null) {
    @JvmField
    var vectorX = 0f

    @JvmField
    var vectorY = 0f

    override fun doNeedContent(): Boolean = stageModel.day.seasonId == SeasonRegistry.WINTER

    override fun doCreateContent(spriteTree: SpriteTree): Container {
        val c = Container()
        val snowman = spriteTree.buildDob("snowman")
        // Vector units become pixels here: vectorX 100 at a vector scale of 2 puts the snowman at
        // x 200.
        snowman.x = vectorX * vectorScale
        snowman.y = vectorY * vectorScale
        c.addChild(snowman)
        return c
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.day) updateContent()
    }
}
