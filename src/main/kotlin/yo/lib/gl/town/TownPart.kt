/*
 * Runs the town's trains and walkers from the frame ticker, once the actors' preload has succeeded
 * and while the part plays. The task made in doCreatePreloadTask supplies the sprite tree and
 * armature factories that launchTrain and tickMen build from. Each tick advances the one train or
 * counts down to the next, then moves the people, drops those past the margin and may add one
 * more. Detaching unhooks the ticker and removes the train and every walker.
 */
package yo.lib.gl.town

import dragonBones.Armature
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.DirectionUtil
import rs.lib.mp.display.Container
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.LoadTask
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.MenDensityController
import yo.lib.gl.town.train.Carriage
import yo.lib.gl.town.train.DieselLocomotive
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.PassengerFactory
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.SteamerLocomotive
import yo.lib.gl.town.train.Train
import kotlin.random.Random

/**
 * The actors of a town on its land, once its actors are loaded (ClassicTownActorsPreloadTask, and
 * the stage's share sprite tree for the smoke). Trains cross on the rails at railsY (vector units),
 * one at a time, a passenger and a goods train in turn, each pulled by a steam or a diesel
 * locomotive; a passenger train stops with its head at stopX. People and pets walk the street at
 * streetY, one more each second while there are fewer than MAX_MEN times the density of men that
 * the MenDensityController gives for the hour.
 */
class TownPart(name: String) : LandscapePart(name) {
    /**
     * Height of the rails in vector units, scaled by vectorScale when a train is launched.
     */
    @JvmField
    var railsY = 0f

    /**
     * Street height in vector units, scaled for each new walker.
     */
    @JvmField
    var streetY = 0f

    /**
     * Vector x where passenger trains stop, scaled at launch; it stays NaN unless set.
     */
    @JvmField
    var stopX = Float.NaN

    private lateinit var menDensityController: MenDensityController
    /**
     * The only train on the rails; null while waiting for the next one.
     */
    private var train: Train? = null

    /** The trains launched so far. */
    private var trainCount = 0

    private val men = ArrayList<Man>()
    private lateinit var preloadTask: ClassicTownActorsPreloadTask
    private var passengerFactory: PassengerFactory? = null
    /**
     * Added to the content before the street layer, so walkers come after trains in child order.
     */
    private val trainLayer = Container()
    private val streetLayer = Container()
    /**
     * Both waits start at zero, so the first train and the first walker appear on the first tick
     * that runs.
     */
    private var trainWaitMs = 0L
    private var menWaitMs = 0L

    /**
     * Ticks are skipped until the actors are loaded, because tick builds from preloadTask's tree
     * and factories.
     */
    private val onTick = EventListener<Event> { if (isPlay && preloadTask.isSuccess) tick(stageModel.ticker.deltaMs) }

    override fun doInit() {
        menDensityController = MenDensityController(stageModel)
    }

    override fun doCreatePreloadTask(): LoadTask {
        val task = CompositeTask()
        preloadTask = ClassicTownActorsPreloadTask(yostage)
        task.add(preloadTask)
        val share = yostage.textureController.landscapeShareTask
        // The shared sprite tree task is waited on only if it has not finished yet.
        if (!share.isFinished) task.add(share)
        return task
    }

    override fun doAttach() {
        val dob = dob as Container
        dob.addChild(trainLayer)
        dob.addChild(streetLayer)
        stageModel.ticker.onTick.add(onTick)
    }

    override fun doDetach() {
        stageModel.ticker.onTick.remove(onTick)
        train?.let { removeTrain(it) }
        for (man in men) streetLayer.removeChild(man)
        men.clear()
    }

    override fun doPlay(play: Boolean) {
        train?.setPlay(play)
    }

    private fun tick(dt: Long) {
        tickTrain(dt)
        tickMen(dt)
    }

    private val landWidth: Float
        get() = (view.land?.width ?: 0).toFloat()

    private fun tickTrain(dt: Long) {
        val train = train
        if (train == null) {
            trainWaitMs -= dt
            if (trainWaitMs <= 0) launchTrain()
            return
        }
        train.tick(dt)
        // A train is gone once its whole length has passed the land edge on the side it heads
        // toward.
        val gone = if (train.direction == DirectionUtil.LEFT) train.x + train.length < 0 else train.x - train.length > landWidth
        if (gone) {
            removeTrain(train)
            // The next train comes 5 to 20 seconds after this one leaves.
            trainWaitMs = Random.nextLong(5000, 20000)
        }
    }

    private fun removeTrain(train: Train) {
        trainLayer.removeChild(train)
        // removeTrain also serves doDetach; the train is disposed as well as taken off the layer.
        train.dispose()
        this.train = null
    }

    private fun launchTrain() {
        val s = vectorScale
        val tree = preloadTask.spriteTree
        val factories = preloadTask.armatureFactoryCollection
        // A count of 0 gives a passenger train, 1 a goods train, 2 a passenger train again, and so
        // on.
        val passenger = trainCount % 2 == 0
        trainCount++
        val train = if (passenger) PassengerTrain(view) else Train(view, "goods")
        train.direction = if (Random.nextBoolean()) DirectionUtil.LEFT else DirectionUtil.RIGHT
        val engineer = Man(factories.buildArmature("gentleman"))
        val headlight = tree.buildDob("HeadLight")
        train.addVan(if (Random.nextBoolean()) {
            SteamerLocomotive(train, view, tree.buildDob("SteamerLocomotive") as Container,
                Armature(tree.buildDob("SteamerEngine") as Container), engineer, headlight)
        } else {
            DieselLocomotive(train, view, tree.buildDob("DieselLocomotive") as Container, engineer, headlight)
        })
        if (train is PassengerTrain) {
            train.randomise()
            addCarriages(train, tree, factories)
            train.stopX = stopX * s
            train.standMs = Random.nextLong(5000, 10000)
        } else {
            addGoodsVans(train, tree)
        }
        // Depth is the part's distance in metres times the view's pixels per metre.
        train.worldZ = distance * view.pixelsPerMeter
        train.y = railsY * s
        // The train enters MARGIN vector units beyond the edge it comes from. At a scale of 2 and
        // heading left, it starts 200 pixels past the land width.
        train.x = if (train.direction == DirectionUtil.LEFT) landWidth + MARGIN * s else -MARGIN * s
        // At a scale of 2, the speed is 0.15 × 2 = 0.3 pixels a millisecond, or 300 pixels a
        // second.
        train.start(CRUISE_SPEED * s)
        this.train = train
        trainLayer.addChild(train)
        // Matches the part's play state at once, since doPlay reaches only the train that is
        // current when it is called.
        train.setPlay(isPlay)
    }

    private fun addCarriages(train: PassengerTrain, tree: SpriteTree, factories: ArmatureFactoryCollection) {
        // The passenger factory is made once and reused for every later passenger train.
        val factory = passengerFactory ?: PassengerFactory(factories).also { passengerFactory = it }
        // Three to five carriages, with the first and the last flagged.
        val n = Random.nextInt(3, 6)
        for (i in 0 until n) {
            val carriage = Carriage(train, tree, train.landscapeView, tree.buildDob("Carriage")!!, factory)
            carriage.first = i == 0
            carriage.last = i == n - 1
            carriage.randomise()
            train.addVan(carriage)
        }
    }

    private fun addGoodsVans(train: Train, tree: SpriteTree) {
        var template: GoodsVan.Template? = null
        // Four to eight vans.
        for (i in 0 until Random.nextInt(4, 9)) {
            // Vans come in runs of one template.
            if (template == null || Random.nextBoolean()) template = GoodsVan.Template().also { it.randomise() }
            val van = GoodsVan(train, tree, train.landscapeView, tree.buildDob("GoodsVan")!!)
            van.template = template
            van.randomise()
            train.addVan(van)
        }
    }

    private fun tickMen(dt: Long) {
        val w = landWidth
        val margin = MARGIN * vectorScale
        // Iterates over a copy, because men leaving the street are removed from the list inside
        // the loop.
        for (man in ArrayList(men)) {
            man.tick(dt)
            // Walkers enter at half the margin outside the land and are removed only past the full
            // margin, on either side.
            if (man.x < -margin || man.x > w + margin) {
                men.remove(man)
                streetLayer.removeChild(man)
            }
        }
        menWaitMs -= dt
        if (menWaitMs > 0) return
        // The one-second wait restarts even when no one is added because the street is full.
        menWaitMs = MEN_INTERVAL_MS
        val menDensity = menDensityController.findCurrentDensity()
        // The cap is the hour's density times MAX_MEN, rounded. A density of 0.5 allows 4 people,
        // so a fifth is not added.
        if (men.size >= Math.round(menDensity * MAX_MEN)) return
        val factories = preloadTask.armatureFactoryCollection
        val man = Man(factories.buildArmature(factories.names.random()))
        // Man disposes itself in doStageRemoved when this flag is set.
        man.autodispose = true
        man.direction = if (Random.nextBoolean()) DirectionUtil.LEFT else DirectionUtil.RIGHT
        // Walkers move at 0.04 pixels a millisecond per vector scale, against 0.15 for a train.
        man.speed = WALK_SPEED * vectorScale
        man.armature.animation.gotoAndPlay("walk")
        man.x = if (man.direction == DirectionUtil.LEFT) w + margin / 2 else -margin / 2
        man.y = streetY * vectorScale
        men.add(man)
        streetLayer.addChild(man)
    }

    companion object {
        const val MAX_MEN = 8
        const val MEN_INTERVAL_MS = 1000L
        /** Pixels a millisecond for each vector scale. */
        const val CRUISE_SPEED = 0.15f
        const val WALK_SPEED = 0.04f
        /** Vector units outside the land where actors come in and leave. */
        const val MARGIN = 100f
    }
}
