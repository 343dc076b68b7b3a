/*
 * Models one passenger carriage of a train as a Van whose display container holds named parts: a
 * body with doorways, wall, top and label, plus glass, back glass and back wall. The constructor
 * looks up these parts and sets the attach point and wheel radius. randomise then paints the wall
 * with the train's carriage color, shows doorways between carriages and seats random passengers.
 * doUpdateLight recolors the body, wheels and glass from the stage model for the carriage's depth,
 * and tick turns the wheels from the train's speed before the base update.
 */
package yo.lib.gl.town.train

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Container as DisplayObjectContainer

import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.LightModel

class Carriage(
    train: PassengerTrain,
    val spriteTree: SpriteTree,
    landscapeView: LandscapeView,
    dob: DisplayObject,
    private val passengerFactory: PassengerFactory
) :
    Van(train, landscapeView, dob) {
    /**
     * Whether this carriage is first in train
     */
    var first = false

    /**
     * Whether this carriage is last in train
     */
    var last = false
    val body: DisplayObjectContainer
    private val leftDoorway: DisplayObject
    private val rightDoorway: DisplayObject
    val glass: DisplayObject
    private val backGlass: DisplayObject
    private val backWall: DisplayObject
    private val wall: DisplayObject
    private val top: DisplayObject
    private val label: DisplayObject
    private val lightCt = ColorTransformUtil.create()
    val airCt = ColorTransformUtil.create()
    val glassBaseCt = ColorTransformUtil.create()


    init {
        // Each part is found by name, and a missing child makes its cast throw, so the sprite must
        // contain all of them.
        body = container.getChildByName("body") as DisplayObjectContainer
        leftDoorway = body.getChildByName("leftDoorway") as DisplayObject
        rightDoorway = body.getChildByName("rightDoorway") as DisplayObject
        glass = container.getChildByName("glass") as DisplayObject
        backGlass = container.getChildByName("backGlass") as DisplayObject
        backWall = container.getChildByName("backWall") as DisplayObject
        wall = body.getChildByName("wall") as DisplayObject
        top = body.getChildByName("top") as DisplayObject
        label = body.getChildByName("label") as DisplayObject
        val s = landscapeView.vectorScale
        // Dimensions are in vector units scaled by vectorScale; with s = 2 the attach point is at
        // 699.1.
        this.attachX = s * 349.55f
        this.wheelRadius = s * 14.5f
        top.setColorLight(0x888888)
        label.setAlpha(0.8f)
        readWheels(container)
    }

    private fun addRandomPassenger(x: Float, y: Float, direction: Int) {
        val man = passengerFactory.randomisePassenger()
        man.autodispose = true
        // Passengers are inserted at the glass's child index, which places them just before the
        // glass in the container's child order.
        val glassIndex = container.getChildIndexByName("glass")
        if (glassIndex == -1) throw IllegalStateException("glass not found in the Carriage")
        man.x = x
        man.y = y
        man.direction = direction
        container.addChildAt(man, glassIndex)
    }

    private fun randomisePassengers() {
        val s = landscapeView.vectorScale
        val train = train as PassengerTrain
        val passengerDensity = train.passengerDensity
        for (i in 0..4) {
            // There are five seat pairs per carriage. The first seat of a pair faces direction 2
            // near x = 85.65 + 47·i plus up to 4, and the second faces direction 1 near 114 + 47·i
            // minus up to 4; with i = 0 that gives about 85.65–89.65 and 110–114 before scaling.
            // Each seat fills with chance passengerDensity × 0.9, so even at density 1 about one
            // seat in ten stays empty.
            if (Math.random() < passengerDensity * 0.9f) addRandomPassenger(((85.65f + 47 * i + 4 * Math.random()) * s).toFloat(), -48f * s, 2)
            if (Math.random() < passengerDensity * 0.9f) addRandomPassenger(((114 + 47 * i - 4 * Math.random()) * s).toFloat(), -48f * s, 1)
        }
    }

    override fun doTapDown() {
        if (train.state == 1 || train.state == 3) {
            startSound("bus_applause", 10f)
        } else {
            startSound("bus_ouch", 10f)
        }
    }

    override fun doUpdateLight() {
        // Depth in meters selects the color transform; airCt is the "light" variant and is reused
        // below for the glass.
        val z = worldZ / landscapeView.pixelsPerMeter
        stageModel.findColorTransform(lightCt, z)
        stageModel.findColorTransform(airCt, z, "light")
        body.setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)
        backGlass.setAlpha(0.5f)
        backGlass.setColor(0x555555)
        backWall.setColor(0x555555)
        val glassCt = glass.requestColorTransform()
        val light: LightModel = stageModel.light
        // The glass base is tinted when it is dark for people and blended otherwise, then combined
        // with airCt into the glass's own transform before that transform is applied.
        if (light.isDarkForHuman) {
            ColorTransformUtil.setTint(glassBaseCt, 0x8C7F41, 0.1f)
            ColorTransformUtil.concat(glassBaseCt, airCt, glassCt)
        } else {
            ColorTransformUtil.blend(glassBaseCt, 0x73898C, 0.3f)
            ColorTransformUtil.concat(glassBaseCt, airCt, glassCt)
        }
        glass.applyColorTransform()
    }

    /**
     * Load passengers etc
     */
    fun randomise() {
        val wallCt = wall.requestColorTransform()
        val train = train as PassengerTrain
        ColorTransformUtil.setColor(wallCt, train.carriageColor)
        wall.applyColorTransform()
        // Doorways appear only between carriages: the first carriage hides its left doorway, the
        // last hides its right one, and trains without doorways hide both.
        leftDoorway.setVisible(!first && train.haveDoorways)
        rightDoorway.setVisible(!last && train.haveDoorways)
        randomisePassengers()
    }

    override fun tick(delta: Long) {
        // Wheel rotation follows the distance the train moved in this tick, converted to an angle
        // by dxToAngleFactor, and both wheels turn before the base tick runs.
        val dx = -(train.vx * delta) * dxToAngleFactor
        val w1 = wheel1RotatedPart
        if (w1 != null) w1.rotation = w1.rotation + dx
        val w2 = wheel2RotatedPart
        if (w2 != null) w2.rotation = w2.rotation + dx
        super.tick(delta)
    }

}
