package yo.lib.gl.stage.cover

import app.render.UnitQuad
import rs.lib.mp.display.Container
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.model.YoStageModelDelta
import kotlin.random.Random

/**
 * The precipitation in front of a landscape: rain streaks, or snow flakes for snow, spread over its
 * size, as many as the weather's intensity asks for; none without precipitation. They fall (and
 * drift with the wind) while it plays, and start again at the top when they leave the bottom.
 * Disposing it takes it off its parent.
 */
class PrecipiBox(private val yoStage: YoStage) : Container() {
    private var play = false
    private var boxWidth = 0f
    private var boxHeight = 0f
    private var speed = 0f

    private val onModelChange = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as YoStageModelDelta
        // Only weather or full changes rebuild the drops; other model changes leave them falling.
        if (delta.all || delta.weather) update()
    }

    private val onTick = EventListener<Event> { if (play) move(yoStage.model.ticker.deltaMs) }

    init {
        name = "precipiBox"
    }

    fun setPlay(value: Boolean) {
        play = value
    }

    fun setSize(width: Float, height: Float) {
        // An unchanged size returns here because update() scatters every drop anew.
        if (boxWidth == width && boxHeight == height) return
        boxWidth = width
        boxHeight = height
        update()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        yoStage.model.onChange.add(onModelChange)
        yoStage.model.ticker.onTick.add(onTick)
        update()
    }

    /**
     * Off stage the box takes no ticks or model changes; doStageAdded adds both back and rebuilds.
     */
    override fun doStageRemoved() {
        yoStage.model.onChange.remove(onModelChange)
        yoStage.model.ticker.onTick.remove(onTick)
        super.doStageRemoved()
    }

    override fun dispose() {
        parent?.removeChild(this)
        super.dispose()
    }

    private fun update() {
        val p = yoStage.model.weather.conditions.precipitation
        // Hail counts as precipitation but draws as rain streaks, since snow is only isSnow(). Any
        // intensity other than light or heavy gets 80 drops. An empty box gets none, so move()
        // never takes mod of a zero width.
        val count = if (boxWidth <= 0f || boxHeight <= 0f || !(p.isRain() || p.isSnow() || p.isHail())) 0 else when (p.intensity) {
            "light" -> 40
            "heavy" -> 160
            else -> 80
        }
        val snow = p.isSnow()
        speed = if (snow) SNOW_SPEED else RAIN_SPEED
        // Every update drops all the old drops, so count and look always match the current
        // weather.
        removeChildren()
        repeat(count) {
            val drop = UnitQuad()
            if (snow) drop.setSize(4f, 4f) else drop.setSize(1f, 12f)
            drop.setColor(if (snow) 0xffffff else 0xb8c8d8)
            drop.alpha = if (snow) 0.9f else 0.5f
            drop.x = Random.nextFloat() * boxWidth
            drop.y = Random.nextFloat() * boxHeight
            addChild(drop)
        }
    }

    private fun move(dtMs: Long) {
        // A NaN wind speed counts as calm.
        val wind = yoStage.model.getWindSpeed2d().takeUnless { it.isNaN() } ?: 0f
        // Example: rain at 600 px/s over a 16 ms tick falls 9.6 px.
        val dy = speed * dtMs / 1000f
        val dx = wind * WIND_DRIFT * dtMs / 1000f
        for (drop in children) {
            drop.y += dy
            // Kotlin mod takes the divisor's sign, so drift either way stays in 0..boxWidth: -3 in
            // a 100 wide box becomes 97.
            drop.x = (drop.x + dx).mod(boxWidth)
            // Subtracting the height keeps the overshoot, so drops keep their spacing when they
            // wrap.
            if (drop.y > boxHeight) drop.y -= boxHeight
        }
    }

    private companion object {
        /** Pixels a second. */
        const val RAIN_SPEED = 600f
        const val SNOW_SPEED = 60f
        /** Pixels a second for each m/s of wind. */
        const val WIND_DRIFT = 10f
    }
}
