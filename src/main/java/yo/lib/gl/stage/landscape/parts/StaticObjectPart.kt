/*
 * Shows a static landscape object whose display object is tinted from the stage model by distance
 * and material, with optional snow and tap handling. On attach, an interactive object gets hit
 * testing and forwards taps to onTap, and then the object is colored. It is recolored whenever the
 * stage model reports a full or light change. Coloring takes one of two paths, depending on
 * whether the content holds a snow child.
 */
package yo.lib.gl.stage.landscape.parts

import app.render.TouchEvent

import rs.lib.gl.touch.TouchListener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Container
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.Signal

import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.mp.model.location.season.SeasonRegistry

open class StaticObjectPart(name: String?, verticalDistance: Float) : LandscapePart(name) {

    @JvmField
    var interactive = false
    var hitRect: Rectangle? = null
    val onTap = Signal<TouchEvent>()
    private val tapListener = TouchListener()

    private val handleTap = object : TouchListener.Handler {
        override fun handle(e: TouchEvent) {
            onTap.dispatch(e)
        }
    }

    private var snowAlways = false

    /**
     * Uses the snow material in winter.
     */
    @JvmField
    var snowInWinter = false
    var material: String = "ground"

    init {
        // The vertical distance becomes distance, which is passed with each color transform
        // lookup.
        this.distance = verticalDistance
    }

    override fun doAttach() {
        val dob = this.dob ?: return
        if (dob is Container) {
            dob.setInteractive(interactive)
            if (interactive) {
                hitRect?.let{ dob.hitRect = it }
                tapListener.attach(dob, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        if (interactive) tapListener.detach()
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light) {
            doUpdate()
        }
    }

    /**
     * Check parameters and apply color
     */
    protected open fun doUpdate() {
        var material = this.material
        // && binds before ||, so snowAlways alone forces snow, while snowInWinter needs the day's
        // season to be winter; for example, snowInWinter true in summer keeps the set material.
        if (snowAlways || snowInWinter && stageModel.day.seasonId == SeasonRegistry.WINTER) {
            material = "snow"
        }
        val container = contentContainer
        var snow = container.getChildByName("snow_mc")
        if (snow == null) {
            snow = container.getChildByName("snow")
        }

        // Without a separate snow child, the whole object gets one color transform for the chosen
        // material.
        if (snow == null) {
            val dob = this.dob ?: throw IllegalStateException("Required value was null.")
            val ct = dob.requestColorTransform()
            stageModel.findColorTransform(ct, distance, material)

            dob.applyColorTransform()
            return
        }

        var body = container.getChildByName("body_mc")
        if (body == null) {
            // Throws when neither body child exists, since a null cast to DisplayObject fails.
            body = container.getChildByName("body") as DisplayObject
        }

        val isWinter = stageModel.day.seasonId == SeasonRegistry.WINTER
        // In this path the snow child shows in winter or when snowAlways is set, regardless of
        // snowInWinter and material.
        snow.setVisible(snowAlways || isWinter)
        if (snowAlways || isWinter) {
            setDistanceColorTransform(snow, distance, "snow")
            setDistanceColorTransform(body, distance)
        }
        else {
            setDistanceColorTransform(body, distance)
        }
    }

    fun getSnowAlways(): Boolean {
        return snowAlways
    }

    /**
     * Takes effect only at the next doUpdate(), since the setter does not recolor.
     */
    fun setSnowAlways(snowAlways: Boolean) {
        this.snowAlways = snowAlways
    }

}
