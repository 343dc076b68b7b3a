package yo.lib.gl.stage.landscape.parts

import app.render.UnitQuad
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.landscape.LandscapePart

/**
 * Smoke from a house's chimney at a distance: puffs rise from the chimney's location (in vector
 * units), grow, drift with the wind and fade, then start again at the chimney, while the part plays.
 */
class HouseSmokePart(distance: Float) : LandscapePart("houseSmoke") {
    private var locationX = 0f
    private var locationY = 0f
    private val puffs = ArrayList<Puff>()

    private val onTick = EventListener<Event> { if (isPlay) move(stageModel.ticker.deltaMs) }

    init {
        this.distance = distance
    }

    fun setLocation(x: Float, y: Float) {
        locationX = x
        locationY = y
    }

    override fun doAttach() {
        val scale = vectorScale
        val dob = dob!!
        dob.x = locationX * scale
        dob.y = locationY * scale
        // Puffs are made once; a later attach reuses them.
        if (puffs.isEmpty()) {
            for (i in 0 until PUFF_COUNT) {
                // Ages are staggered at LIFE_MS * i / 6, that is 0, 1000 … 5000 ms, so one puff
                // restarts each second.
                val puff = Puff(UnitQuad(), LIFE_MS * i / PUFF_COUNT)
                puff.quad.setColor(0xd0d0d0)
                puffs.add(puff)
                puff.place(scale)
            }
        }
        // A part of a season book gets a new display object with each season.
        for (puff in puffs) if (puff.quad.parent !== dob) contentContainer.addChild(puff.quad)
        // Ticks reach the puffs only while the part is attached.
        stageModel.ticker.onTick.add(onTick)
    }

    override fun doDetach() {
        stageModel.ticker.onTick.remove(onTick)
    }

    private fun move(dtMs: Long) {
        val scale = vectorScale
        val wind = stageModel.getWindSpeed2d().takeUnless { it.isNaN() } ?: 0f
        for (puff in puffs) {
            puff.age += dtMs
            puff.drift += wind * WIND_DRIFT * dtMs / 1000f
            if (puff.age >= LIFE_MS) {
                // Subtracting the life keeps the overshoot, so the staggering stays even.
                puff.age -= LIFE_MS
                // A restarted puff leaves from the chimney again.
                puff.drift = 0f
            }
            puff.place(scale)
        }
    }

    private class Puff(val quad: UnitQuad, var age: Long) {
        var drift = 0f

        /** Rises, grows from 2 to 8 units and fades over its life. */
        fun place(scale: Float) {
            // Example: at age 3000 ms k is 0.5: the puff is 5 units wide, 30 units up and at alpha
            // 0.3.
            val k = age.toFloat() / LIFE_MS
            val size = (2f + 6f * k) * scale
            quad.setSize(size, size)
            // Centred on its drift and height.
            quad.x = drift * scale - size / 2
            quad.y = -RISE * k * scale - size / 2
            quad.alpha = 0.6f * (1 - k)
        }
    }

    private companion object {
        const val PUFF_COUNT = 6
        const val LIFE_MS = 6000L
        /** Vector units over a puff's life. */
        const val RISE = 60f
        /** Vector units a second for each m/s of wind. */
        const val WIND_DRIFT = 2f
    }
}
