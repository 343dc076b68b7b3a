/*
 * Keeps the down point of a touch and calls the handler on an up within slop of it on both axes;
 * attach moves it to a new target, detaching any old one.
 */
package rs.lib.gl.touch

import app.render.TouchEvent
import lib.base.DeviceProfile
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import kotlin.math.abs

/**
 * Tells its handler of taps on a display object: a touch that goes up near where it went down.
 * Attaching makes the object interactive.
 */
class TouchListener {
    interface Handler {
        fun handle(e: TouchEvent)
    }

    private var target: DisplayObject? = null
    private var handler: Handler? = null
    /**
     * NaN means no down is pending, so an up with no down before it is never a tap.
     */
    private var downX = Float.NaN
    private var downY = Float.NaN
    private val slop = 8 * DeviceProfile.density

    private val motionListener = EventListener<Event> { e ->
        val te = e as TouchEvent
        if (te.isDownAction) {
            downX = te.x
            downY = te.y
        } else if (te.isUpAction && !downX.isNaN()) {
            // At density 2 slop is 16px: an up 10px right and 20px below the down is no tap.
            val tap = abs(te.x - downX) <= slop && abs(te.y - downY) <= slop
            downX = Float.NaN
            if (tap) handler?.handle(te)
        }
    }

    fun attach(target: DisplayObject, handler: Handler) {
        detach()
        this.target = target
        this.handler = handler
        target.interactive = true
        target.onMotion.add(motionListener)
    }

    fun detach() {
        target?.onMotion?.remove(motionListener)
        target = null
        handler = null
    }
}
