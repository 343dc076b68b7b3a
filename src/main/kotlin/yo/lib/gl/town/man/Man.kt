package yo.lib.gl.town.man

import dragonBones.Armature
import rs.lib.mp.DirectionUtil
import rs.lib.mp.display.Container

/**
 * A person (or a pet) of the town: an armature's display, facing left or right (the art faces
 * right), walking at speed pixels a millisecond in its direction, or sitting or standing at 0.
 */
class Man(val armature: Armature) : Container() {
    /** Disposed once it leaves the stage. */
    var autodispose = false

    var direction = DirectionUtil.RIGHT
        set(value) {
            field = value
            val display = armature.display
            // The magnitude of the scale is kept and only its sign follows the direction, so any
            // scaling of the display survives a turn.
            display.scaleX = Math.abs(display.scaleX) * DirectionUtil.toSign(value)
        }

    var speed = 0f

    init {
        addChild(armature.display)
        // It plays "default" until a caller picks another animation.
        armature.animation.gotoAndPlay("default")
    }

    fun tick(dt: Long) {
        // The speed is in pixels a millisecond: 0.04 over 1000 ms moves 40 pixels.
        x += DirectionUtil.toSign(direction) * speed * dt
        armature.advanceTime(dt)
    }

    override fun doStageRemoved() {
        if (autodispose) dispose()
    }
}
