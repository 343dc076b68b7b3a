/*
 * Builds and lights a diesel locomotive from its display container. The constructor picks out the
 * body, glass, two color layers and top, sets their base colors, places an engineer first in the
 * child order and adds a headlight last. Horn and engine sounds and their volumes are supplied as
 * overrides for the Locomotive base. doUpdateLight recolors the body and glass for the
 * locomotive's depth and shows the headlight only when it is dark for people.
 */
package yo.lib.gl.town.train

import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Container as DisplayObjectContainer
import rs.lib.mp.display.Rectangle

import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.town.man.Man

class DieselLocomotive(
    train: Train,
    landscapeView: LandscapeView,
    private val locoContainer: DisplayObjectContainer,
    engineer: Man,
    private val headlight: DisplayObject
) : Locomotive(train, landscapeView, locoContainer) {
    override val hornSoundPath: String = "train/diesel_horn"

    override val hornVolume: Float = 2f

    override val engineSoundPath: String = "train/diesel_engine_loop.ogg"

    override val maxEngineVolume: Float = 0.4f

    private val body: DisplayObjectContainer
    private val glass: DisplayObjectContainer
    private val color1: DisplayObjectContainer
    private val color2: DisplayObjectContainer
    private val top: DisplayObjectContainer
    private val lightCt = ColorTransformUtil.create()
    val airCt = ColorTransformUtil.create()
    val glassBaseCt = ColorTransformUtil.create()

    init {

        body = locoContainer.getChildByName("body") as DisplayObjectContainer
        glass = locoContainer.getChildByName("glass") as DisplayObjectContainer
        color1 = body.getChildByName("color1") as DisplayObjectContainer
        color2 = body.getChildByName("color2") as DisplayObjectContainer
        top = body.getChildByName("top") as DisplayObjectContainer
        val s = landscapeView.vectorScale
        attachX = s * 456.7f
        top.setColorLight(0x888888)
        color1.setColorLight(0x95392C)
        color2.setAlpha(0.5f)

        engineer.autodispose = true
        // Index 0 puts the engineer before the body and glass in the child order; positions below
        // are scaled by vectorScale, so with s = 1 the engineer sits at (45, -64).
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 45 * s
        engineer.y = -64 * s
        headlight.x = 17 * s
        headlight.y = -47 * s
        headlight.name = "head_light"
        // The headlight gets a zero-sized hit rectangle and is added after all existing children.
        headlight.hitRect = Rectangle(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
    }

    override fun doUpdateLight() {
        // Nothing is recolored until the locomotive is on a stage.
        if (stage == null) return
        val z = worldZ / landscapeView.pixelsPerMeter
        stageModel.findColorTransform(lightCt, z)
        stageModel.findColorTransform(airCt, z, "light")
        body.setColorTransform(lightCt)

        val glassCt = glass.requestColorTransform()
        val light = stageModel.light
        if (light.isDarkForHuman) {
            // Uses the same glass scheme as the carriage but with stronger amounts: a tint of 0.5
            // in the dark and a blend of 0.8 otherwise.
            ColorTransformUtil.setTint(glassBaseCt, 0x8C7F41, 0.5f)
            ColorTransformUtil.concat(glassBaseCt, airCt, glassCt)
        } else {
            ColorTransformUtil.blend(glassBaseCt, 0x73898C, 0.8f)
            ColorTransformUtil.concat(glassBaseCt, airCt, glassCt)
        }
        glass.applyColorTransform()

        headlight.setVisible(stageModel.light.isDarkForHuman)
        // The headlight takes the depth's "light" transform only while shown, so a hidden
        // headlight keeps its last colors.
        if (headlight.isVisible) {
            val headlightCt = headlight.requestColorTransform()
            stageModel.findColorTransform(headlightCt, z, "light")
            headlight.applyColorTransform()
        }
    }


}
