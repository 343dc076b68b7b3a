/*
 * Runs a landscape layer that sends planes across the scene on random timers. A short timer
 * alternates between a level fly-by and a climbing flight, and a long timer sends a small plane
 * taxiing along the ground. Each plane is added under one of two child parts, placed off one edge
 * with a velocity and given a script; the script's finish listener disposes the plane and, for
 * flights, re-arms the short timer. Nothing spawns until the preload task has stored the sprite
 * tree. doAttach hooks the timer listeners, doPlay starts or stops both timers, and doDetach
 * unhooks and stops them.
 */
package landscape.aerobus

import app.core.Log
import core.math.random.WeightedRandomiser
import core.lib.script.Script
import core.lib.script.Script.FinishListener
import rs.lib.gl.actor.Actor
import rs.lib.gl.actor.ActorWalkScript
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeLoadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Timer
import rs.lib.util.RandomUtil
import rs.lib.util.StringUtil
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.LandscapePart

class AerobusLandscapePart(name: String, subName: String) : LandscapePart(name, subName) {

    private var tickCount = 0
    var soundPlayer: AerobusSoundController? = null
        private set
    var spriteTree: SpriteTree? = null
        private set
    /**
     * Both timers start with a 1000 ms delay, but scheduleShortTimer and scheduleLongTimer set the
     * real random delay before every start.
     */
    private val shortTimer = Timer(1_000, 1)
    private val longTimer = Timer(1_000, 1)
    private val taxiPart = LandscapePart("taxi_mc")
    val takeOffPart = LandscapePart("take_off")
    /**
     * Makes the first short-timer delay after attach 1000 ms instead of 5–20 s; doAttach sets it
     * back to true.
     */
    private var firstLaunch = true
    private val shortTimerListener = EventListener<Event> { onShortTimerTick() }

    private val randomFlyRunnable = Runnable {
        val plane: PlanePart = spawnPlane(takeOffPart)
        this.flyAcross(plane)
    }

    /**
     * Skin names with relative weights; next() picks the skin that spawnPlane passes to
     * createPlane.
     */
    private val skinWeights = WeightedRandomiser(
        arrayOf(
            Pair(1f, "elParaguas"),
            Pair(0.5f, "blablaAir"),
            Pair(1f, "repaJet"),
            Pair(0.5f, "coronaAir"),
            Pair(1f, "fairAir"),
            Pair(0.2f, "fairAir2"),
            Pair(0.5f, "oFloat"),
            Pair(0.5f, "gotHigh"),
            Pair(1f, "hotWings"),
            Pair(1f, "untitled"),
            Pair(1f, "airAsia")
        )
    )

    private val flyLeftRunnable = Runnable {
        val plane: PlanePart = spawnPlane(takeOffPart)
        val a: Actor = plane.getActor()
        val isWindBlowingLeft: Boolean = isWindBlowingLeft()

        a.scaleX = -1f
        a.worldX = -a.width / 2f

        val boing: Boolean = plane.isBoing()
        val maxY = 70f
        val minY = 18f
        // Math.random() is in [0,1), so the scaled term spans 70 to 140 units. With vectorScale 1
        // the start Y falls between 18-140 = -122 and 18-70 = -52, and the positive vy of 56 then
        // moves it toward groundY.
        val dy = minY - (maxY + (Math.random() * maxY)) * vectorScale
        a.worldY = dy.toFloat()

        a.isFlipX = isWindBlowingLeft
        val speed = if (boing) 375f else 350f
        a.vx = speed * vectorScale
        a.vy = 56 * vectorScale
        val land: LandPart = view.land ?: throw java.lang.IllegalStateException("Required value was null.")
        // With the wind blowing left, the plane starts half its width past the right edge and its
        // vx is negated.
        if (isWindBlowingLeft) {
            a.worldX = land.width + a.width / 2.toFloat()
            a.vx = -a.vx
        }
        plane.updateLabels()
        val s = PlaneLanding(plane)
        s.timer.setDelay(10)
        // The left bound reaches 200 scaled units further than the right bound, so the script
        // keeps leftward planes longer before finishing.
        s.minX = -a.width / 2 - vectorScale * 200
        s.maxX = land.width + a.width / 2.0f
        s.groundY = vectorScale * 18f
        s.onFinishCallback = planeFinishListener
        plane.setScript(s)
    }

    /**
     * Used by level flights. Re-arming the short timer here keeps the random flight cycle going
     * after each flight ends.
     */
    private val aerobusFinishListener: FinishListener = object : FinishListener {
        override fun onEvent(e: Script) {
            val s = e as PlaneScript
            s.plane.dispose()
            scheduleShortTimer()
        }
    }

    // Disposes the plane carried as data by the finished actor script
    private object PlaneDisposer : FinishListener {
        override fun onEvent(e: Script) {
            val s = e as ActorWalkScript
            val a: Actor = s.actor
            val plane = a.data as PlanePart
            plane.dispose()
        }
    }

    /**
     * Same handling as aerobusFinishListener, attached to the climbing PlaneLanding scripts.
     */
    private val planeFinishListener: FinishListener = object : FinishListener {
        override fun onEvent(e: Script) {
            val s = e as PlaneScript
            s.plane.dispose()
            scheduleShortTimer()
        }
    }

    /**
     * Tries a taxi and then reschedules itself even when the sprite tree is not loaded, so the
     * taxi cycle keeps running until it loads.
     */
    private val longTimerListener = EventListener<Event> {
        this.runIfLoaded(taxiRunnable)
        scheduleLongTimer()
    }

    private val taxiRunnable: Runnable = object : Runnable {
        override fun run() {
            val plane: PlanePart = spawnPlane(taxiPart)
            val a: Actor = plane.getActor()
            // Draws taxiing planes at two thirds of their size; the negative scaleX mirrors the
            // sprite.
            a.scaleX = -2 / 3f
            a.scaleY = 2 / 3f
            // When fromRight is true the plane starts at rightX with a negative vx.
            val fromRight: Boolean = Math.random() < 0.5
            // Puts the walk bounds 100 scaled units beyond each edge. Example: vectorScale 1,
            // plane width 200 and land width 1000 give leftX = -100-100 = -200 and rightX =
            // 1000+100+100 = 1200.
            val paddingX = 100f * vectorScale
            val s = ActorWalkScript(a)
            s.leftX = -a.width / 2f - paddingX
            val land: LandPart = view.land ?: throw java.lang.IllegalStateException("Required value was null.")
            s.rightX = land.width + a.width / 2.0f + paddingX
            s.areaWidth = land.width.toFloat()
            s.margin = paddingX
            a.worldX = s.leftX
            a.vx = 80f * vectorScale
            if (fromRight) {
                a.worldX = s.rightX
                a.vx = -a.vx
            }
            plane.updateLabels()
            a.worldY = 5 * vectorScale
            a.isFlipX = fromRight
            plane.updateLabels()
            s.onFinishCallback = planeDisposer
            plane.setScript(s)
        }
    }

    private val planeDisposer: FinishListener = PlaneDisposer


    init {
        add(taxiPart)
        add(takeOffPart)
    }

    /**
     * In 60% of cases it builds a skinned plane through createPlane, which needs spriteTree, so
     * callers go through runIfLoaded. Otherwise it picks a plane name uniformly: floor(random*4)
     * gives an index from 0 to 3.
     */
    private fun spawnPlane(part: LandscapePart): PlanePart {
        val plane: PlanePart
        if ((Math.random() < 0.6)) {
            plane = createPlane(part, this.skinWeights.next())
        } else {
            val i: Int = Math.floor(Math.random() * planeNames.size).toInt()
            plane = PlanePart(planeNames[i])
            part.add(plane);
        }

        plane.updateLight();
        return plane;
    }

    /**
     * spriteTree is set only by the preload callback and cleared on dispose. Until it is set,
     * requests are dropped silently.
     */
    private fun runIfLoaded(runnable: Runnable) {
        if (this.spriteTree == null) {
            return
        }
        runnable.run();
    }

    /**
     * Returns without starting the timer when disabled or when either flag is set. Otherwise it
     * waits 5000–20000 ms, truncated to a Long, or 1000 ms on the first launch after attach.
     */
    private fun scheduleShortTimer() {
        if (disabled) return
        if (Log.animationsDisabled || Log.flightsDisabled) return
        var millis: Long =
            RandomUtil.nextFloat(5000f, 20000f).toLong()
        if (firstLaunch) {
            firstLaunch = false
            millis = 1000L
        }
        shortTimer.setDelay(millis)
        shortTimer.start()
    }

    /**
     * Waits 30–120 s. Only the animation flag is checked here, so taxiing continues when flights
     * alone are turned off.
     */
    private fun scheduleLongTimer() {
        if (disabled) return
        if (Log.animationsDisabled) return
        val millis: Long = RandomUtil.nextFloat(30000f, 120000f).toLong()
        longTimer.setDelay(millis)
        longTimer.start()
    }

    /**
     * A 50/50 choice between a level fly-by and a climbing flight.
     */
    private fun onShortTimerTick() {
        tickCount++
        if (Math.random() < 0.5) {
            runIfLoaded(this.randomFlyRunnable);
        } else {
            runIfLoaded(this.flyLeftRunnable)
        }
    }

    /**
     * Level flight at height 18*vectorScale with vx 595*vectorScale and no vertical speed. The
     * plane starts half its width past the edge that isWindBlowingLeft selects, and the bounds end
     * the script once it passes the opposite edge.
     */
    private fun flyAcross(plane: PlanePart) {
        val a: Actor = plane.getActor()
        // When fromRight is true the plane starts past the right edge and flies left.
        val fromRight = isWindBlowingLeft()
        a.scaleX = -1f
        a.worldX = -a.width / 2f
        a.worldY = 18 * vectorScale
        a.isFlipX = fromRight

        a.vx = 595f * vectorScale
        a.vy = 0f
        val land = view.land ?: throw IllegalStateException("Required value was null.")
        if (fromRight) {
            a.worldX = land.width + a.width / 2f
            a.vx = -a.vx
        }
        plane.updateLabels()
        val s = PlaneFlight(plane)
        s.timer.setDelay(10)
        s.minX = -a.width / 2
        s.maxX = land.width + a.width / 2f
        s.onFinishCallback = this.aerobusFinishListener
        plane.setScript(s)
    }

    /**
     * Planes head leftwards when the 2D wind speed is positive.
     */
    private fun isWindBlowingLeft(): Boolean {
        return this.stageModel.getWindSpeed2d() > 0;
    }

    /**
     * Resets the launch state so the first flight after attach comes after 1 s. The timers are
     * only started if the part is already playing.
     */
    override fun doAttach() {
        firstLaunch = true;
        tickCount = 0;
        if (this.isPlay) {
            scheduleShortTimer();
            scheduleLongTimer();
        }
        shortTimer.onTick.add(this.shortTimerListener);
        longTimer.onTick.add(this.longTimerListener);
    }

    /**
     * Loads the sprite tree from the landscape's planes texture folder. The finish callback stores
     * it, which enables all spawning.
     */
    override fun doCreatePreloadTask(): LoadTask {
        val dir = myLandscape.assetsTextureDir + "/planes"
        var task: SpriteTreeLoadTask = SpriteTreeLoadTask(yostage.renderer, dir)
        task.onFinishCallback = object : LoadTask.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                spriteTree = task.getSpriteTree();
            }
        }
        return task;
    }

    /**
     * Removing the listeners before stopping means a pending tick cannot spawn after detach.
     */
    override fun doDetach() {
        shortTimer.onTick.remove(shortTimerListener);
        longTimer.onTick.remove(longTimerListener);
        shortTimer.stop();
        longTimer.stop();
    }

    /**
     * Clearing spriteTree makes runIfLoaded ignore any later spawn request.
     */
    override fun doDispose() {
        this.soundPlayer?.dispose()
        this.soundPlayer = null;
        this.spriteTree?.dispose();
        this.spriteTree = null;
    }

    override fun doInit() {
        this.soundPlayer = AerobusSoundController(this.soundManager);
    }

    /**
     * Pausing stops both timers. Resuming schedules both with fresh random delays, and the 1 s
     * first-launch delay applies if it is still pending.
     */
    override fun doPlay(play: Boolean) {
        this.soundPlayer?.setPlay(play)
        if (!play) {
            shortTimer.stop();
            longTimer.stop();
            return;
        }
        scheduleShortTimer();
        scheduleLongTimer();
    }

    /**
     * The ids "q", "w" and "e" trigger a fly-by, a climbing flight and a taxi. The method returns
     * true only for these ids, even when nothing spawns because the tree is not loaded.
     */
    override fun doSpecialEvent(id: String?): Boolean {
        if (StringUtil.equal(id, "q")) {
            runIfLoaded(this.randomFlyRunnable)
            return true;
        }
        if (StringUtil.equal(id, "w")) {
            runIfLoaded(this.flyLeftRunnable)
            return true;
        }
        if (StringUtil.equal(id, "e")) {
            runIfLoaded(this.taxiRunnable)
            return true;
        }
        return false;
    }

    /**
     * Builds the named skin into the plane's actor container and names the skin host "skin". The
     * turbine is moved from the host into the container: its origin is converted to global and
     * then to container-local coordinates, so it keeps its on-screen position, and it then becomes
     * the plane's shadow. The tail label is masked by the tail paint when both exist.
     */
    fun createPlane(parent: LandscapePart, skinName: String): PlanePart {
        val plane = PlanePart("FantasyAerobus");
        parent.add(plane);
        val container: Container = plane.getActor().getContainer();
        val skin = this.spriteTree ?: throw IllegalStateException("Required value was null.");
        val host = (skin.buildSkin(container, skinName)) as Container
        host.name = "skin";
        val turbine: DisplayObject? = host.getChildByName("turbine");
        val p = Point()
        if (turbine != null) {
            turbine.localToGlobal(p, p);
            container.addChild(turbine);
            container.globalToLocal(p, p);
            turbine.setX(p.x)
            turbine.setY(p.y)
            plane.setShadow(turbine)
        }

        val label = host.getChildByName("tailLabel");
        val mask = host.getChildByName("tailPaint");
        if (label != null && mask != null) {
            label.mask = mask
        }

        return plane;
    }

    /**
     * Always uses the first plane name. The plane starts 400 scaled units in, with setStartOffset
     * given -400, and flies rightward at the fly-by speed. Its finish listener re-arms the short
     * timer.
     */
    fun startTakeOff() {
        val planeName = planeNames[0]
        val plane = PlanePart(planeName);
        this.takeOffPart.add(plane)

        val a: Actor = plane.getActor()
        a.scaleX = -1f

        val startX = 400
        a.worldX = startX * vectorScale
        a.worldY = 18 * vectorScale
        a.vx = 595 * vectorScale
        a.vy = 0f
        val s = PlaneFlight(plane)
        s.setStartOffset(-startX.toFloat())
        s.timer.setDelay(10);
        s.minX = -a.width / 2;
        s.maxX = this.view.land?.width?.plus(a.width / 2) ?: throw IllegalStateException("Required value was null.");

        s.onFinishCallback = aerobusFinishListener;
        plane.setScript(s);
    }

    /**
     * Public trigger that still goes through the sprite-tree check.
     */
    fun triggerRandomFly() {
        runIfLoaded(this.randomFlyRunnable)
    }

    override fun doStart() {}

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance; both schedulers check it
         * before starting a timer.
         */
        private var disabled = false
        private val planeNames = arrayOf("Aerobus1", "Aerobus2", "Aerobus3", "Boing1")
    }

}
