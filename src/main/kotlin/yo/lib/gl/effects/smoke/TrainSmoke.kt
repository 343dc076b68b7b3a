package yo.lib.gl.effects.smoke

import app.render.TextureRegion
import app.render.TextureSprite
import rs.lib.mp.Range
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.YoStage
import kotlin.random.Random

/**
 * A smoke (or steam) emitter at its place in its parent. While it plays and generates, it puffs
 * every spawnIntervalRange milliseconds into the puff container, which stays where it is when the
 * emitter moves on: a puff starts at a scale in startScaleRange and grows by scaleSpeed a second,
 * flies off at emitterDx, emitterDy pixels a second, drifts with the wind and rises; its alpha
 * rises to topAlpha in topAlphaPhaseMs, then fades in fadeAlphaPhaseMs, longer in cold air. It
 * runs on the frame ticker of the YoStage it is on.
 */
class TrainSmoke(private val textures: Array<TextureRegion>, private val puffContainer: Container) : DisplayObject() {
    /** Of the air, degrees Celsius; NaN when not known. */
    var temperature = Float.NaN

    /** m/s, to the right when positive. */
    var windSpeed = 0f

    var play = false

    var generating = true

    var emitterDx = 0f

    var emitterDy = 0f

    var topAlpha = 1f

    var topAlphaPhaseMs = 300

    var fadeAlphaPhaseMs = 2000

    var spawnIntervalRange = Range(40f, 80f)

    var startScaleRange = Range(0.3f, 0.6f)

    var scaleSpeed = 0.5f

    private val puffs = ArrayList<Puff>()
    private var spawnMs = 0f
    private var yoStage: YoStage? = null

    /**
     * Steps only while on a YoStage and playing, by the ticker's frame time.
     */
    private val onTick = EventListener<Event> { yoStage?.let { if (play) step(it.model.ticker.deltaMs) } }

    fun resolvePuffContainer(): DisplayObject = puffContainer

    /** Puffs for a whole puff life at once, as if it had been puffing all along. */
    fun saturate() {
        // Does nothing when not generating; existing puffs are not aged either.
        if (!generating) return
        var t = 0
        // Example: at defaults and 10°C or above, life is 2300 ms, 46 steps of 50 ms. At -10°C or
        // below it is 4300 ms, 86 steps.
        while (t < topAlphaPhaseMs + fadeMs()) {
            step(STEP_MS)
            t += STEP_MS.toInt()
        }
    }

    override fun doStageAdded() {
        var p: DisplayObject? = parent
        // Walks up to the nearest YoStage. Without one the emitter gets no ticks.
        while (p != null && p !is YoStage) p = p.parent
        yoStage = p as YoStage?
        yoStage?.model?.ticker?.onTick?.add(onTick)
    }

    override fun doStageRemoved() {
        yoStage?.model?.ticker?.onTick?.remove(onTick)
        yoStage = null
    }

    override fun dispose() {
        yoStage?.model?.ticker?.onTick?.remove(onTick)
        // Puffs live in puffContainer, not in this, so they are removed by hand.
        for (puff in puffs) puffContainer.removeChild(puff.sprite)
        puffs.clear()
        super.dispose()
    }

    private fun fadeMs(): Float {
        // Example: 10°C or warmer gives 0, 0°C gives 0.5 (a 3000 ms fade at default), and -10°C or
        // colder gives 1, doubling the fade.
        val cold = if (temperature.isNaN()) 0f else ((10 - temperature) / 20).coerceIn(0f, 1f)
        return fadeAlphaPhaseMs * (1 + cold)
    }

    private fun step(dt: Long) {
        val s = dt / 1000f
        val life = topAlphaPhaseMs + fadeMs()
        // A copy is walked, since expired puffs are removed from puffs inside the loop.
        for (puff in ArrayList(puffs)) {
            puff.age += dt
            val sprite = puff.sprite
            if (puff.age >= life) {
                puffContainer.removeChild(sprite)
                puffs.remove(puff)
                continue
            }
            // Alpha rises linearly from 0 to topAlpha over topAlphaPhaseMs, then falls linearly to
            // 0 at the end of the puff's life.
            sprite.alpha = if (puff.age < topAlphaPhaseMs) topAlpha * puff.age / topAlphaPhaseMs
            else topAlpha * (1 - (puff.age - topAlphaPhaseMs) / (life - topAlphaPhaseMs))
            sprite.scaleX += scaleSpeed * s
            sprite.scaleY = sprite.scaleX
            // Example: a 5 m/s wind moves a puff 30 px a second to the right, on top of its own
            // speed. Every puff rises 30 px a second.
            sprite.x += (puff.dx + windSpeed * WIND_PX) * s
            sprite.y += (puff.dy - RISE_PX) * s
        }
        if (!generating) return
        spawnMs -= dt
        // A loop, so a long frame spawns every puff it covers, and spawnMs carries the remainder.
        // Example: 200 ms at 40–80 ms intervals gives about 3 to 5 puffs. New puffs are not aged
        // this step.
        while (spawnMs <= 0) {
            spawn()
            spawnMs += Random.nextFloat() * (spawnIntervalRange.end - spawnIntervalRange.start) + spawnIntervalRange.start
        }
    }

    private fun spawn() {
        val sprite = TextureSprite(textures[Random.nextInt(textures.size)])
        sprite.pivotX = sprite.width / 2
        sprite.pivotY = sprite.height / 2
        // The emitter's place in the puff container's parent, through the emitter's parents.
        var px = 0f
        var py = 0f
        var d: DisplayObject? = this
        // puffContainer's parent must be an ancestor of this emitter. Each node adds only its x, y
        // and scale.
        while (d != null && d !== puffContainer.parent) {
            px = d.x + px * d.scaleX
            py = d.y + py * d.scaleY
            d = d.parent
        }
        // Only the container's x and y are taken off, so puffs land at the emitter while the
        // container is unscaled.
        sprite.x = px - puffContainer.x
        sprite.y = py - puffContainer.y
        // Scaled by the emitter's own scaleX, as are the puff's speeds; the emitter's scaleY is
        // not used.
        sprite.scaleX = (Random.nextFloat() * (startScaleRange.end - startScaleRange.start) + startScaleRange.start) * scaleX
        sprite.scaleY = sprite.scaleX
        sprite.alpha = 0f
        puffContainer.addChild(sprite)
        // Speeds are fixed at spawn, so later changes to emitterDx or emitterDy affect new puffs
        // only.
        puffs.add(Puff(sprite, emitterDx * scaleX, emitterDy * scaleX))
    }

    private class Puff(val sprite: TextureSprite, val dx: Float, val dy: Float) {
        var age = 0L
    }

    private companion object {
        /**
         * The step of saturate: 20 steps a second of simulated time.
         */
        const val STEP_MS = 50L
        /** Pixels a second a puff drifts for each m/s of wind. */
        const val WIND_PX = 6f
        /** Pixels a second a puff rises. */
        const val RISE_PX = 30f
    }
}
