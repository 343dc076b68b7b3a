package yo.lib.gl.effects.newyearTree

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.Container
import yo.lib.gl.stage.landscape.parts.SpriteTreePart
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * The new year tree (the clip "newyearTree" of the sprite tree at clipPath, "newyearTree" when
 * null) at vectorX, vectorY in the new year days, its lights ("lights") glowing after dark.
 */
class NewyearTreePart(distance: Float, name: String, clipPath: String?) :
    SpriteTreePart(clipPath ?: "newyearTree", name, null) {
    @JvmField
    var vectorX = 0f

    @JvmField
    var vectorY = 0f

    @JvmField
    var scale = 1f

    init {
        this.distance = distance
    }

    override fun doNeedContent(): Boolean = stageModel.day.isNewYear()

    override fun doCreateContent(spriteTree: SpriteTree): Container {
        val vs = vectorScale
        val c = Container()
        // Always the clip "newyearTree", whatever name is; clipPath only picks the sprite tree. It
        // must be a Container, since color walks its children.
        val tree = spriteTree.buildDob("newyearTree") as Container
        tree.x = vectorX * vs
        tree.y = vectorY * vs
        tree.scaleX = scale * vs
        tree.scaleY = scale * vs
        c.addChild(tree)
        return c
    }

    /**
     * Coloured after the content is added, because color finds the tree through myContent.
     */
    override fun doAfterAddContent() = color()

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.day) updateContent()
        // A light change only recolours. A rebuild on a day change is coloured again through
        // doAfterAddContent.
        if (delta.light) color()
    }

    private fun color() {
        val tree = myContent?.getChildAt(0) as? Container ?: return
        val glow = stageModel.light.isDarkForHuman
        for (child in tree.getChildren()) {
            // Only children named "lights" glow, and only when it is dark for a human; the rest
            // get the plain distance colour.
            setDistanceColorTransform(child, distance, if (glow && child.name == "lights") "light" else null)
        }
    }
}
