/*
 * Builds one plane from the planes part's sprite tree, wraps it in an Actor and keeps its lights
 * and tints in step with the stage light. Attaching adds a tick listener that blinks the top light
 * and advances the actor and any script. Attaching the display object builds the actor, looks up
 * the named sub-objects and runs a first light update. Light changes in the stage model and actor
 * flips both lead to updateLight, and detaching removes the tick listener and cancels the script.
 */
package landscape.aerobus

import app.core.Log
import rs.lib.gl.actor.Actor
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.render.TextureSprite
import core.lib.script.Script
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class PlanePart(private val symbolId: String) : LandscapePart() {
    private var script: Script? = null
    /**
     * Set in doAttachDob only after the symbol's dob is built; reading it before that throws.
     */
    private lateinit var actor: Actor
    private lateinit var body: TextureSprite
    private var top: DisplayObject? = null
    private var shadow: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: TextureSprite? = null
    private lateinit var closeWingLight: TextureSprite

    /**
     * Registered on actor.onFlipX so the wing light colour follows the plane's direction.
     */
    private val lightListener = EventListener<Event> { updateLight() }

    private val tickListener = EventListener<Event> { _ ->
        val dt = stageModel.ticker.deltaMs
        if (!Log.animationsDisabled) {
            // Blink the top light at night: visible for the first 50 of every 1000 time units
            val content = actor.content as Container
            // With timeScale 1, a time ending in 1030 ms gives 30, which is under 50, so the light
            // shows; one ending in 1200 gives 200 and hides it. It shows only while the stage is
            // dark for humans. This throws if content has no direct child named topLight_mc.
            content.getChildByName("topLight_mc")?.setVisible(stageModel.light.isDarkForHuman && System.currentTimeMillis().toDouble() / Log.timeScale % 1000 < 50)
                ?: throw IllegalStateException("Required value was null.")
        }
        // The actor and the script advance by the same delta.
        actor.tick(dt)
        script?.tick(dt)
    }

    // Mirrors the labels so they stay readable when the plane is flipped
    private fun flipLabels(container: Container) {
        // Recurses through every nested container, so labels at any depth are reached.
        for (child in container.children) {
            val isLabel = child.name == "label"

            if (isLabel) {
                // Sets an absolute scale rather than toggling it, so repeated calls give the same
                // result: 1 when flipped, -1 otherwise.
                val labelScaleX = if (actor.isFlipX) 1.0f else -1.0f
                child.setScaleX(labelScaleX)
            }

            if (child.name == "tailLabel") {
                val tailLabelBody = child as Container
                // Scales the inner label if one exists, otherwise the whole tailLabel; the
                // recursion below also reaches that inner label with the same value.
                val tailLabelScaleObject = tailLabelBody.getChildByName("label") ?: tailLabelBody
                val tailLabelScaleX = if (actor.isFlipX) 1.0f else -1.0f
                tailLabelScaleObject.setScaleX(tailLabelScaleX)
            }

            if (child is Container) {
                flipLabels(child)
            }
        }
    }

    /**
     * Only the skin subtree is processed, and nothing happens when skin is missing or is not a
     * Container.
     */
    fun updateLabels() {
        val container = actor.content as Container
        val containerChild = container.getChildByName("skin")

        if (containerChild is Container) {
            flipLabels(containerChild)
        }
    }

    fun getActor(): Actor {
        return actor
    }

    override fun doAttach() {
        stageModel.ticker.onTick.add(tickListener)
    }

    override fun doAttachDob() {
        // The grandparent must be an AerobusLandscapePart; the cast throws otherwise.
        val part = checkNotNull(parent)
        val planesPart = part.parent as AerobusLandscapePart
        val spriteTree = planesPart.spriteTree ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = spriteTree.buildDob(symbolId)
        // On failure the actor stays unset, and the method only logs.
        if (dob == null) {
            Log.info("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            return
        }
        val actor = Actor(dob)
        this.actor = actor
        actor.data = this
        val container = dob as Container
        // body and closeWingLight are required and throw if absent; the other parts may be null.
        body = spriteTree.findChild(container, "body_mc") as TextureSprite
        top = spriteTree.findChild(container, "top")
        topLight = spriteTree.findChild(container, "topLight_mc")
        tailSpot = spriteTree.findChild(container, "tailSpot_mc")
        cabinLight = spriteTree.findChild(container, "cabinLight_mc") as TextureSprite?
        closeWingLight = spriteTree.findChild(container, "closeWingLight_mc") as TextureSprite

        val topLightMc = checkNotNull(spriteTree.findChild(container, "topLight_mc"))
        // Inverts the initial visibility, though updateLight below and each tick overwrite it.
        topLightMc.setVisible(!topLightMc.isVisible())

        actor.width = body.width
        val containerParent = planesPart.contentContainer
        containerParent.addChild(actor)
        closeWingLight.setVisible(false)
        cabinLight?.setVisible(false)

        actor.onFlipX.add(lightListener)
        updateLight()
    }

    override fun doDetach() {
        stageModel.ticker.onTick.remove(tickListener)
        script?.cancel()
        script = null
    }

    override fun doDetachDob() {
        val dob = dob ?: throw IllegalStateException("Required value was null.")
        val parent = dob.parent ?: throw IllegalStateException("Required value was null.")
        parent.removeChild(dob)
        actor.parent?.removeChild(actor)
    }

    override fun doPlay(play: Boolean) {
        script?.setPlay(play)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    fun getPlanesPart(): AerobusLandscapePart {
        val part = checkNotNull(parent)
        return part.parent as AerobusLandscapePart
    }

    fun isBoing(): Boolean {
        // True only for the exact symbol id Boing1.
        return rs.lib.util.StringUtil.equal(symbolId, "Boing1")
    }

    fun setScript(script: Script) {
        // Any previous script is cancelled first, and the new one takes the current play state
        // before it starts.
        this.script?.cancel()
        this.script = script
        script.setPlay(isPlay)
        script.start()
    }

    fun setShadow(shadowNode: DisplayObject) {
        shadow = shadowNode
    }

    fun updateLight() {
        // Skips the update while detached, since stageModel and the actor may not be ready.
        if (!isAttached) return

        val container = actor.content as Container
        val stageModel = stageModel
        val light = stageModel.light
        val isNight = light.isDarkForHuman

        // Body, top, shadow and skin all get the same tint for distance 200.
        setDistanceColorTransform(body, 200f)
        top?.let { setDistanceColorTransform(it, 200f)}
        shadow?.let { setDistanceColorTransform(it, 200f)}

        val skin = container.getChildByName("skin")
        skin?.let { setDistanceColorTransform(it, 200f) }

        // This light tint is shared by the top light and, combined with a colour, by the wing
        // light.
        val ct = ColorTransformUtil.create()
        stageModel.findColorTransform(ct, 200f, "light")
        topLight?.setVisible(isNight)
        if (isNight) {
            topLight?.let {
                it.setColorTransform(ct)
            }
        }
        tailSpot?.setVisible(isNight)
        if (tailSpot != null) {
            val tailSpotContainer = tailSpot as Container
            val lightMc = tailSpotContainer.getChildByName("light_mc") ?: throw IllegalStateException("Required value was null.")
            val maskMc = tailSpotContainer.getChildByName("mask_mc") ?: throw IllegalStateException("Required value was null.")
            // The tail spot shows at night, but its light and mask children stay hidden; either
            // child missing throws.
            lightMc.setVisible(false)
            maskMc.setVisible(false)
        }
        cabinLight?.setVisible(isNight)
        if (isNight) {
            cabinLight?.let { setDistanceColorTransform(it, 200f, "light") }
        }

        closeWingLight.setVisible(isNight)
        // Unflipped gives 0xff00 and flipped gives 0xff0000.
        val lightColor = if (!actor.isFlipX) 0xff00 else 0xff0000
        val wingCt = ColorTransformUtil.create()
        ColorTransformUtil.setColor(wingCt, lightColor)
        // The fixed colour is combined with the stage light tint, so the wing light dims with the
        // scene.
        ColorTransformUtil.concat(wingCt, ct)
        closeWingLight.setColorTransform(wingCt)
    }
}
