/*
 * Renders a steam locomotive: it builds the engine, engineer and headlight into one container,
 * then drives the skeletal engine animation and the wheel rotation from the train's horizontal
 * speed. It runs two puff emitters, smoke near the top and steam near the wheels. Both emitters
 * are created when the stage is added and disposed when it is removed, and the boost-steam
 * listener is registered and removed alongside them. Each light update fetches one color transform
 * for the locomotive's depth and shares it across all parts.
 */
package yo.lib.gl.town.train

import dragonBones.Armature

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Container as TextureDisplay
import rs.lib.mp.display.Rectangle
import rs.lib.mp.DirectionUtil
import rs.lib.mp.Range as FloatRange
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.event.EventListener

import app.render.TextureRegion as Texture

import yo.lib.gl.effects.smoke.TrainSmoke
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.man.Man

class SteamerLocomotive(train: Train,
                        landscapeView: LandscapeView,
                        private val locoContainer: TextureDisplay,
                        private var engineArmature: Armature,
                        engineer: Man,
                        private val headlight: DisplayObject) : Locomotive(train, landscapeView, locoContainer) {
    /**
     * Created in addSmoke on stage add, so every user checks isInitialized first.
     */
    private lateinit var smoke: TrainSmoke
    private val body = locoContainer.getChildByName("locomotive_body") as TextureDisplay
    private val colorDob = locoContainer.getChildByName("lokomotiv_color") as TextureDisplay
    private val tender = locoContainer.getChildByName("tender_black") as TextureDisplay
    private val tenderColor = locoContainer.getChildByName("tender_color") as TextureDisplay
    private val top = locoContainer.getChildByName("top") as TextureDisplay
    /**
     * Created in addSteam on stage add; doStageModelChange, doStageRemoved, doUpdateLight and tick
     * read it without a check, so they rely on the stage having been added.
     */
    private lateinit var steam: TrainSmoke
    private val wheel3 = locoContainer.getChildByName("wheel3") as TextureDisplay
    /**
     * A single transform object that doUpdateLight refills and then assigns to every tinted part.
     */
    private val lightCt = ColorTransformUtil.create()

    /**
     * 1..0
     */
    private var steamLevel = 1f
    /**
     * The rotating child of wheel3, looked up in init; tick turns it together with the base
     * class's wheel parts.
     */
    private var wheel3RotatedPart: TextureDisplay
    /**
     * Built in init, added to train.onBoostSteamChange on stage add and removed on stage removal.
     */
    private val onBoostSteamChange: EventListener<Boolean>

    override val hornSoundPath: String = "train/train_horn_01"

    override val hornVolume: Float
        get() = 1f

    override val engineSoundPath: String = "train/steam_engine_loop.ogg"

    override val maxEngineVolume: Float = 0.18f

    /**
     * All offsets below are design units multiplied by landscapeView.vectorScale.
     */
    init {
        engineArmature.animation.gotoAndPlay("default")
        engineArmature.animation.timeScale = 1f
        val s = landscapeView.vectorScale
        val engineDisplay = engineArmature.display
        engineDisplay.x = (-25.8f) * s
        engineDisplay.y = (-157.35f) * s
        // Index size - 1 places the engine just below the container's current topmost child.
        locoContainer.addChildAt(engineDisplay, locoContainer.children.size - 1)
        wheelRadius = 18.725f * s
        attachX = 471f * s
        readWheels(locoContainer)
        wheel3RotatedPart = wheel3.getChildByName("rotatedPart") as TextureDisplay

        engineer.autodispose = true
        // Index 0 puts the engineer behind every other part of the locomotive.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 272 * s
        engineer.y = -65 * s

        headlight.x = 30 * s
        headlight.y = -74 * s
        headlight.name = "head_light"
        // A zero-size hit rectangle.
        headlight.hitRect = Rectangle(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)

        // A true event turns steam emission on, refills the level and plays the steam sound. A
        // false event only refills the level. Null is ignored, and because setSteamLevel skips
        // equal values, a refill at level 1 changes nothing.
        onBoostSteamChange = object : EventListener<Boolean> {
            override fun onEvent(b: Boolean?) {
                if (b != null) {
                    if (b) {
                        steam.generating = b
                        setSteamLevel(1f)
                        train.startSound("train/train_steam")
                    } else {
                        setSteamLevel(1f)
                    }
                }
            }
        }
    }

    /**
     * Reuses the puff container named "smokePuffContainer" from the train's parent or creates one,
     * then adds it to that parent. It throws IllegalStateException when the train has no parent.
     */
    private fun addSmoke() {
        val trainContainer = train.parent ?: throw IllegalStateException("Required value was null.")
        var puffContainer = trainContainer.getChildByName("smokePuffContainer") as TextureDisplay?
        if (puffContainer == null) {
            puffContainer = TextureDisplay()
            puffContainer.name = "smokePuffContainer"
        }

        trainContainer.addChild(puffContainer)
        val texturesRegions = this.landscapeView.yostage.textureController.landscapeShareTask.spriteTree.findTextures("Puff2") as Array<Texture>
        this.smoke = TrainSmoke(texturesRegions, puffContainer)
        this.smoke.x = 47 * landscapeVectorScale
        this.smoke.y = -120 * landscapeVectorScale
        val scale: Float = 1.0f * this.landscapeVectorScale
        this.smoke.scaleX = scale
        this.smoke.scaleY = scale
        // Index 0 keeps the smoke emitter behind the body.
        this.locoContainer.addChildAt(this.smoke, 0)
        this.smoke.temperature = temperature
        this.smoke.windSpeed = safeWindSpeed
        // The emitter is saturated before play is set.
        this.smoke.saturate()
        this.smoke.play = isPlay
    }

    /**
     * Works like addSmoke but uses a container named "steamPuffContainer". Emission stays off
     * unless a boost is already releasing, in which case the emitter is saturated and starts at
     * full alpha.
     */
    private fun addSteam() {
        val trainContainer = train.parent ?: throw IllegalStateException("Required value was null.")
        var puffContainer = trainContainer.getChildByName("steamPuffContainer") as TextureDisplay?
        if (puffContainer == null) {
            puffContainer = TextureDisplay()
            puffContainer.name = "steamPuffContainer"
        }

        trainContainer.addChild(puffContainer)
        val texturesRegions = this.landscapeView.yostage.textureController.landscapeShareTask.spriteTree.findTextures("Puff2") as Array<Texture>
        this.steam = TrainSmoke(texturesRegions, puffContainer)
        this.steam.x = 61 * landscapeVectorScale
        this.steam.y = -23 * landscapeVectorScale
        val scale: Float = 1.0f * this.landscapeVectorScale
        this.steam.scaleX = scale
        this.steam.scaleY = scale
        // The horizontal emitter offset is -200 times the sign DirectionUtil gives for the train's
        // direction.
        this.steam.emitterDx = DirectionUtil.toSign(train.direction) * -200f
        this.steam.emitterDy = 0f
        // Applies the current steamLevel to alpha, spawn timing and scale before the emitter is
        // attached.
        updateSteam()
        this.locoContainer.addChildAt(this.steam, 0)
        this.steam.temperature = temperature
        this.steam.windSpeed = safeWindSpeed
        this.steam.generating = false
        this.steam.play = isPlay

        if (train.releasingBoostSteam) {
            this.steam.saturate()
            this.steam.generating = true
            this.steam.topAlpha = 1.0f
        }
    }

    private val safeWindSpeed: Float
        get() {
            val windSpeed = stageModel.windSpeed2d
            // A NaN wind speed is passed on as 0.
            return if (windSpeed.isNaN()) 0f else windSpeed
        }

    private val temperature: Float
        get() = stageModel.weather.temperature.getValue()

    private fun setSteamLevel(steamLevel: Float) {
        // An unchanged level returns early, so updateSteam runs only when the value differs.
        if (this.steamLevel == steamLevel) return
        this.steamLevel = steamLevel
        updateSteam()
    }

    /**
     * Maps steamLevel to emitter settings. At 0.5, baseScale is 0.5, the start scales run from 0
     * to 1.0, topAlpha is 0.5 and scaleSpeed is 0.3. At 0, the start scales run from 0 to 0.5 and
     * scaleSpeed is 0.2.
     */
    private fun updateSteam() {
        steam.topAlpha = 1.0f * steamLevel
        steam.topAlphaPhaseMs = 500
        steam.fadeAlphaPhaseMs = 800
        steam.spawnIntervalRange = FloatRange(10f, 48f)
        val baseScale = steamLevel * 0.5f + 0.25f
        val percent = 100.0f
        // baseScale / percent * percent equals baseScale, so the range spans 0 to 2 * baseScale. At
        // steamLevel 1 that is 0..1.5.
        steam.startScaleRange = FloatRange(baseScale - (baseScale / percent * percent), baseScale + (baseScale / percent * percent))
        steam.scaleSpeed = steamLevel * 0.2f + 0.2f
    }

    override fun doPlayChange(play: Boolean) {
        // Smoke and steam are lateinit and are only set once the train is staged.
        if (this::smoke.isInitialized) {
            smoke.play = play
        }
        if (this::steam.isInitialized) {
            steam.play = play
        }
    }

    override fun doStageAddedBeforeLight() {
        // The listener is registered last because its handler writes to steam, which addSteam must
        // create first.
        super.doStageAddedBeforeLight()
        addSmoke()
        addSteam()
        train.onBoostSteamChange.add(onBoostSteamChange)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (this::smoke.isInitialized) {
            smoke.temperature = temperature
        }
        // Steam is updated without a check, so this needs the stage-added setup.
        steam.temperature = temperature
        super.doStageModelChange(delta)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Each emitter is disposed only if it isn't already disposed.
        train.onBoostSteamChange.remove(onBoostSteamChange)
        if (this::smoke.isInitialized) {
            if (!smoke.isDisposed) {
                smoke.dispose()
            }
        }
        if (!steam.isDisposed) {
            steam.dispose()
        }
    }

    override fun doUpdateLight() {
        if (stage == null) return
        // Converts worldZ to meters; the light transform is looked up for that depth.
        val z = worldZ / landscapeView.pixelsPerMeter
        this.stageModel.findColorTransform(lightCt, z)
        if (this::smoke.isInitialized) {
            val puffContainer = smoke.resolvePuffContainer()
            val puffCt = puffContainer.requestColorTransform()
            // Smoke puffs are first set to a fixed color, then multiplied by the light transform,
            // so they stay tinted and still darken with the scene.
            ColorTransformUtil.setColor(puffCt, 7236968)
            ColorTransformUtil.concat(puffCt, lightCt, puffCt)
            puffContainer.applyColorTransform()
        }

        steam.resolvePuffContainer().colorTransform = lightCt
        body.colorTransform = lightCt
        colorDob.colorTransform = lightCt
        tender.colorTransform = lightCt
        tenderColor.colorTransform = lightCt
        top.colorTransform = lightCt
        engineArmature.display.colorTransform = lightCt
        wheel1?.colorTransform = lightCt
        wheel2?.colorTransform = lightCt
        wheel3.colorTransform = lightCt
        val lightModel = stageModel.light
        // The headlight shows only when the light model reports darkness, and then it gets its own
        // "light" transform at the same depth.
        headlight.isVisible = lightModel.isDarkForHuman
        if (headlight.isVisible) {
            this.stageModel.findColorTransform(headlight.requestColorTransform(), z, "light")
            headlight.applyColorTransform()
        }
    }

    override fun tick(dt: Long) {
        // Animation speed scales linearly with vx: 0.05 gives 1 and 0.1 gives 2, while a negative
        // vx gives a negative time scale.
        engineArmature.animation.timeScale = train.vx / 0.05f
        if (isPlay) {
            // The time scale is set even when play is off, but the armature advances only while
            // playing.
            engineArmature.advanceTime(dt)
        }

        // wheel rotation with speed
        val dr = (-(train.vx * dt).toFloat()) * dxToAngleFactor
        wheel1RotatedPart?.let { it.rotation += dr }
        wheel2RotatedPart?.let { it.rotation += dr }
        wheel3RotatedPart.rotation += dr

        // Once a boost stops, the level drains by 0.001 per unit of dt, about 1000 units from full
        // to empty. When it drops below 0, it is refilled to 1 and emission stops. A NaN level
        // skips the decay entirely.
        if (steam.generating && !train.releasingBoostSteam) {
            if (!steamLevel.isNaN()) {
                setSteamLevel(this.steamLevel - 0.001f * dt)
                steam.topAlpha = 1.0f * steamLevel
                if (steamLevel < 0) {
                    setSteamLevel(1f)
                    steam.generating = false
                }
            }
        }
        // Local animation and steam run before the base class tick.
        super.tick(dt)
    }
}
