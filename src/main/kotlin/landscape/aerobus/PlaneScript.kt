package landscape.aerobus

import core.lib.script.Script
import rs.lib.gl.actor.Actor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Timer

/**
 * Flies a plane: moves it by its actor's velocity on each frame its part ticks it and, on every
 * tick of its timer, while it runs and plays, steers the plane (steer); finishes once the plane
 * has flown out past minX, heading left, or past maxX, heading right.
 */
abstract class PlaneScript(val plane: PlanePart) : Script() {
    /**
     * Steering runs on this timer's ticks, apart from the per-frame move in doTick.
     */
    val timer = Timer(10)
    var minX = 0f
    var maxX = 0f

    private val onTick = EventListener<Event> {
        val a = plane.getActor()
        steer(a)
        // A plane with vx 0 never finishes.
        if (a.vx < 0 && a.worldX < minX || a.vx > 0 && a.worldX > maxX) finish()
    }

    protected open fun steer(a: Actor) {
    }

    override fun doTick(dt: Long) {
        plane.getActor().move(dt)
    }

    override fun doStart() {
        timer.onTick.add(onTick)
        // A script started while paused keeps its timer stopped until doPlay(true).
        timer.setPlay(isPlay)
    }

    override fun doPlay(value: Boolean) {
        // Before start the timer stays off; doStart applies the play state then.
        if (isRunning) timer.setPlay(value)
    }

    override fun doFinish() {
        timer.stop()
        // Removed so that a restarted script does not steer twice per tick.
        timer.onTick.remove(onTick)
    }
}

/**
 * A take-off run along the ground line: the plane rolls level until it has run LIFT_OFF_RUN
 * vector units from where its run began (startOffset before its start, 0 by default), then climbs.
 */
class PlaneFlight(plane: PlanePart) : PlaneScript(plane) {
    private var startOffset = 0f
    private var startX = 0f

    fun setStartOffset(value: Float) {
        startOffset = value
    }

    override fun doStart() {
        // Taken before super.doStart, so the first tick already measures from here.
        startX = plane.getActor().worldX
        super.doStart()
    }

    override fun steer(a: Actor) {
        // E.g. startOffset 100, vectorScale 2, 300 units from startX: run = 300 - 200 = 100.
        val run = Math.abs(a.worldX - startX) - startOffset * plane.vectorScale
        // Once set, vy stays at the climb; with vx 200 it is -50, and negative y is up.
        if (run > LIFT_OFF_RUN * plane.vectorScale) a.vy = -Math.abs(a.vx) * CLIMB
    }

    private companion object {
        /**
         * In vector units, scaled by the plane's vectorScale.
         */
        const val LIFT_OFF_RUN = 600f
        /** The climb's rise over its run. */
        const val CLIMB = 0.25f
    }
}

/**
 * A landing: the plane sinks until it touches the ground line, groundY, then rolls on along it.
 */
class PlaneLanding(plane: PlanePart) : PlaneScript(plane) {
    var groundY = 0f

    override fun steer(a: Actor) {
        // Only a sinking plane (vy > 0, with y growing downward) is caught; a rising one passes
        // groundY.
        if (a.vy > 0 && a.worldY >= groundY) {
            a.worldY = groundY
            a.vy = 0f
        }
    }
}
