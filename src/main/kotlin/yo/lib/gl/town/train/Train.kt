package yo.lib.gl.town.train

import app.lib.audio.SoundPlayer
import rs.lib.mp.DirectionUtil
import rs.lib.mp.display.Container
import rs.lib.mp.display.Stage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Signal
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/** The carriage colours a test cycles through. */
val TEST_COLORS = intArrayOf(0x7C3131, 0x385675, 0x517840)

/**
 * A train of a kind ("passenger", "goods"): its vans, the locomotive first, coupled one after the
 * other from its head at x; drawn facing left and turned round to run right. It runs at vx pixels
 * a millisecond in its direction. A train with a stop (stopX, where its head stops) arrives
 * braking (STATE_ARRIVE), stands for standMs (STATE_STAND) and departs (STATE_DEPART), releasing
 * boost steam for its first BOOST_MS; one without passes through (STATE_PASS).
 */
open class Train(val landscapeView: LandscapeView, val kind: String) : Container() {
    val vans = ArrayList<Van>()

    var direction = DirectionUtil.LEFT

    var state = STATE_PASS

    var vx = 0f

    var cruiseSpeed = 0f

    var stopX = Float.NaN

    var standMs = 0L

    /** The depth of the rails in pixels. */
    var worldZ = 0f

    var isPlay = false
        private set

    val onBoostSteamChange = Signal<Boolean>()

    var releasingBoostSteam = false
        private set(value) {
            // Listeners hear only real changes, not repeated sets.
            if (field == value) return
            field = value
            onBoostSteamChange.dispatch(value)
        }

    private var stateMs = 0L

    val stageModel: YoStageModel
        get() = landscapeView.stageModel

    val length: Float
        get() = vans.fold(0f) { sum, van -> sum + van.attachX }

    private val onStageModelChange = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as YoStageModelDelta
        for (van in vans) van.stageModelChange(delta)
    }

    fun addVan(van: Van) {
        // The new van couples at the current length, the sum of the earlier vans' attachX, so it
        // must be placed before it is counted.
        van.container.x = length
        vans.add(van)
        addChild(van.container)
    }

    /** Starts at cruise speed; a train with a stop arrives to it. */
    fun start(speed: Float) {
        cruiseSpeed = speed
        vx = speed
        // A NaN stopX means no stop, so the train passes through.
        state = if (stopX.isNaN()) STATE_PASS else STATE_ARRIVE
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        // Off stage the vans read isPlay when they come on.
        if (stage == null) return
        for (van in vans) van.playChange(value)
    }

    @JvmOverloads
    fun startSound(path: String, volume: Float = 1f) {
        val manager = stageModel.soundManager ?: return
        SoundPlayer(manager).play("sound/$path", volume)
    }

    fun tick(dt: Long) {
        val sign = DirectionUtil.toSign(direction)
        var dx = vx * dt
        when (state) {
            STATE_ARRIVE -> {
                // The distance left to the stop, measured in the direction of travel; it is
                // negative once the head is past it.
                val d = (stopX - x) * sign
                // Speed follows the square root of the share of the brake path left, clamped to
                // 0..1: beyond the path it keeps cruise speed, at a quarter of it left it runs at
                // half.
                vx = cruiseSpeed * Math.sqrt((d / (BRAKE_PATH * landscapeView.vectorScale)).coerceIn(0f, 1f).toDouble()).toFloat()
                // The MIN_SPEED floor keeps the train from stalling as the root nears 0; the minOf
                // with d keeps it from running past the stop.
                dx = minOf(Math.max(vx, MIN_SPEED) * dt, d)
                // Within half a pixel it snaps onto the stop and starts standing.
                if (d - dx < 0.5f) {
                    dx = d
                    vx = 0f
                    state = STATE_STAND
                    stateMs = 0
                }
            }
            STATE_STAND -> {
                stateMs += dt
                if (stateMs >= standMs) {
                    state = STATE_DEPART
                    stateMs = 0
                    // Departure starts with boost steam; it is switched off once BOOST_MS have run
                    // in STATE_DEPART.
                    releasingBoostSteam = true
                }
            }
            STATE_DEPART -> {
                stateMs += dt
                if (stateMs >= BOOST_MS) releasingBoostSteam = false
                // Each millisecond adds 0.02% of cruise speed, so a standing train reaches cruise
                // speed in 5000 ms.
                vx = minOf(cruiseSpeed, vx + ACCELERATION * cruiseSpeed * dt)
            }
        }
        // A left-facing train moves towards smaller x.
        x += sign * dx
        for (van in vans) van.tick(dt)
    }

    /** The vans hear of the stage once their clips are on it too. */
    override fun setStage(value: Stage?) {
        // Only the move from no stage to a stage counts, so repeated sets add no second listener.
        val added = stage == null && value != null
        // The parent goes on stage first, so the van clips have their stage when the vans hear of
        // it.
        super.setStage(value)
        if (!added) return
        // Mirrors the left-facing drawing by the sign of the direction.
        scaleX = -DirectionUtil.toSign(direction).toFloat()
        stageModel.onChange.add(onStageModelChange)
        for (van in vans) van.stageAdded()
    }

    override fun doStageRemoved() {
        stageModel.onChange.remove(onStageModelChange)
        for (van in vans) van.stageRemoved()
    }

    companion object {
        const val STATE_PASS = 0
        const val STATE_ARRIVE = 1
        const val STATE_STAND = 2
        const val STATE_DEPART = 3
        const val BOOST_MS = 1500L
        /** Vector units in which an arriving train brakes from cruise speed. */
        const val BRAKE_PATH = 600f
        /** Pixels a millisecond, the least an arriving train creeps at. */
        const val MIN_SPEED = 0.005f
        /** A share of cruise speed gained each millisecond. */
        const val ACCELERATION = 0.0002f
    }
}
