/*
 * Keeps at most one plane in the sky, driven by the frame ticker while the part plays. With no
 * plane it counts a wait down and then launches one, which flies across the land and is dropped
 * past the far edge before the next wait begins. The tick listener is added after the content is
 * added and removed before it is removed.
 */
package yo.lib.gl.stage.landscape.parts.airplane

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.Range
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.landscape.parts.SpriteTreePart
import kotlin.random.Random

/**
 * Airplanes (the clip "plane") crossing the sky now and then, one at a time, each at a height in
 * yRange and a distance in distanceRange (metres), smaller and slower the farther it is.
 */
class AirplanesPart : SpriteTreePart("airplanes", "airplanes", null) {
    @JvmField
    var yRange = Range(300f, 500f)

    @JvmField
    var distanceRange = Range(1000f, 2000f)

    private var tree: SpriteTree? = null
    private var plane: DisplayObject? = null
    private var speed = 0f
    private var waitMs = 0L

    private val onTick = EventListener<Event> { if (isPlay) move(stageModel.ticker.deltaMs) }

    override fun doNeedContent(): Boolean = true

    override fun doCreateContent(spriteTree: SpriteTree): Container {
        tree = spriteTree
        plane = null
        // The first plane comes 5 to 30 seconds after the content is made; later waits are 20 to
        // 60 seconds.
        waitMs = Random.nextLong(5000, 30000)
        return Container()
    }

    override fun doAfterAddContent() {
        stageModel.ticker.onTick.add(onTick)
    }

    override fun doBeforeRemoveContent() {
        stageModel.ticker.onTick.remove(onTick)
    }

    private fun move(dtMs: Long) {
        val vs = vectorScale
        val width = (view.land?.width ?: 0).toFloat()
        val plane = plane
        if (plane == null) {
            waitMs -= dtMs
            if (waitMs <= 0) launch(vs, width)
            return
        }
        plane.x += speed * dtMs / 1000f
        // Planes start 100 vector units outside the land and are removed once they are 200 units
        // past either edge.
        if (plane.x < -200 * vs || plane.x > width + 200 * vs) {
            myContent.removeChild(plane)
            this.plane = null
            waitMs = Random.nextLong(20000, 60000)
        }
    }

    private fun launch(vs: Float, width: Float) {
        val plane = tree!!.buildDob("plane") ?: return
        val distance = distanceRange.start + Random.nextFloat() * (distanceRange.end - distanceRange.start)
        // Nearer planes are bigger. With the range 1000 to 2000, a plane at 2000 m gets half the
        // scale of one at 1000 m, and since speed is 60 times the scale in pixels a second, it is
        // also slower. A negative scaleX mirrors the clip for flights to the right.
        val scale = distanceRange.start / distance * vs
        val toRight = Random.nextBoolean()
        plane.scaleX = if (toRight) -scale else scale
        plane.scaleY = scale
        plane.x = if (toRight) -100 * vs else width + 100 * vs
        plane.y = (yRange.start + Random.nextFloat() * (yRange.end - yRange.start)) * vs
        speed = (if (toRight) 1 else -1) * 60 * scale
        setDistanceColorTransform(plane, distance)
        myContent.addChild(plane)
        this.plane = plane
    }
}
