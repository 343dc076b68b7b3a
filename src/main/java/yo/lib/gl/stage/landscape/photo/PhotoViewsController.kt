/*
 * Chooses which landscape view is on screen from the sun's elevation: a default photo view by day
 * and, if the landscape defines one, a night photo view once the sun drops below the night
 * threshold. afterManifestPreload builds the default view, plus the night view if it is already
 * night, and joins their preload tasks to the landscape preload. After that, attach and light
 * changes all go through updateView. Switching views is a cross-fade: setTargetVisibility renders
 * the fading view into an offscreen texture, onFadeTick steps the alpha of that texture's sprite
 * on each ticker tick, and finishFade tears it down. myFadeDisplay and myFadingView are set
 * together for a running fade and cleared together by finishFade.
 */
package yo.lib.gl.stage.landscape.photo

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.TaskEvent
import app.render.GlRenderer
import app.render.RenderedTextureDisplay
import rs.lib.mp.pixi.MathUtil
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.SkyLandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

class PhotoViewsController : LandscapePart() {
    private var myDefaultView: LandscapeView? = null
    private var myNightView: PhotoLandscapeView? = null
    private var myFadingView: LandscapeView? = null
    private var myFadeDisplay: RenderedTextureDisplay? = null
    /**
     * Kept between fades: it ends at 1 after a fade-in and at 0 after a fade-out, so the next fade
     * starts from the current end, and a reversed fade continues from where it stands.
     */
    private var myFadeAlpha = 0.0f
    /**
     * Milliseconds still to wait before the alpha starts moving; onFadeTick counts it down.
     */
    private var myFadeDelay = 0L
    private var myAlphaSpeedPerMs = 0.0f
    /**
     * True while fading the fading view in, false while fading it out.
     */
    private var myTargetVisibility = false
    /**
     * Non-null while a night view preload is running, so updateView does not start a second one.
     */
    private var myNightViewLoadTask: LoadTask? = null

    override fun doInit() {
        // Until afterManifestPreload creates the photo views, the landscape shows a sky-only view.
        setView(SkyLandscapeView(landscape))
    }

    override fun doDispose() {
        // The fade is cancelled first because cancelFade removes myNightView from the root part,
        // and it must do so before that view is disposed and cleared below.
        if (myFadingView != null) {
            cancelFade()
        }
        myNightView?.let {
            if (!it.isDisposed) it.dispose()
            myNightView = null
        }

        myNightViewLoadTask?.let {
            it.cancel()
            myNightViewLoadTask = null
        }

        myDefaultView?.let {
            if (!it.isDisposed) it.dispose()
            myDefaultView = null
        }
    }

    override fun doAttach() {
        super.doAttach()

        // Before afterManifestPreload has run there are no photo views to choose between.
        if (myDefaultView == null) return

        updateView()
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (myDefaultView == null) return

        // Only full or light changes can move the sun across the night threshold, so other deltas
        // are ignored.
        if (delta.all || delta.light) {
            updateView()
        }
    }

    fun afterManifestPreload(landscapePreloadTask: CompositeTask) {
        val landscape = checkNotNull(this.landscape)
        val viewsTask = CompositeTask()
        viewsTask.name = "viewsPreloadTask"
        // Once all view preloads succeed, updateView reconciles the view with the sun position,
        // which may have changed during loading.
        viewsTask.onFinishSignal.add {
            if (!viewsTask.isSuccess) return@add
            if (isDisposed) return@add
            updateView()
        }
        val defaultView = landscape.info.getDefaultView()
        val defaultPhotoView = PhotoLandscapeView(landscape, defaultView)
        defaultPhotoView.name = "view.default"
        val defaultPhotoViewTask = defaultPhotoView.requestCompositePreloadTask()
        if (defaultPhotoViewTask != null) {
            viewsTask.add(defaultPhotoViewTask)
        }
        myDefaultView = defaultPhotoView
        val currentViewInfo = findCurrentViewInfo()
        // If it is already night at load time, the night view is shown directly, with no fade, and
        // loads together with the default view.
        if (currentViewInfo != null && LandscapeViewInfo.ID_NIGHT == currentViewInfo.id) {
            val nightPhotoView = PhotoLandscapeView(landscape, currentViewInfo)
            nightPhotoView.name = "view." + currentViewInfo.id
            val nightViewTask = nightPhotoView.requestCompositePreloadTask()
            if (nightViewTask != null) {
                viewsTask.add(nightViewTask)
            }
            setView(nightPhotoView)
            myNightView = nightPhotoView
        } else {
            setView(defaultPhotoView)
        }
        landscapePreloadTask.add(viewsTask)
    }

    private fun findCurrentViewInfo(): LandscapeViewInfo? {
        val landscape = checkNotNull(landscape)
        val sunElevation = stageModel.astro.sunMoonState.sunPosition.elevation
        // Returns null whenever the sun is at or above the night threshold; below it, the result
        // is null only if the landscape has no night view info.
        return if (sunElevation >= SUN_ELEVATION_NIGHT) {
            null
        } else landscape.info.findViewById(LandscapeViewInfo.ID_NIGHT)
    }

    /**
     * Runs when a night preload started by updateView finishes; it clears the pending task so the
     * next updateView call is not blocked and can start the fade-in.
     */
    private val onNightViewPreloadFinish = EventListener<Event> { event ->
        val e = event as TaskEvent
        val loadTask = e.task
        myNightViewLoadTask = null
        if (!loadTask.isSuccess) return@EventListener
        if (!isAttached) return@EventListener
        updateView()
    }

    // Advances the cross-fade between the default view and the fading view on every tick
    private val onFadeTick = EventListener<Event> {
        val landscape = checkNotNull(landscape)
        val rootPart = landscape.rootPart
        val fadeSprite = checkNotNull(myFadeDisplay?.displaySprite)
        val defaultView = checkNotNull(myDefaultView)
        val fadingView = checkNotNull(myFadingView)
        val dt = stageModel.ticker.deltaMs
        // While a delay remains, each tick only consumes it; the tick that brings it to zero still
        // returns, so the alpha starts moving on the following tick.
        if (myFadeDelay != 0L) {
            myFadeDelay -= dt
            if (myFadeDelay < 0) myFadeDelay = 0
            return@EventListener
        }
        var done = false
        if (myTargetVisibility) {
            // Example: at a speed of 0.001 and 16 ms ticks, the alpha grows by 0.016 per tick and
            // passes 1 after 63 ticks, about one second.
            myFadeAlpha += dt * myAlphaSpeedPerMs
            if (myFadeAlpha > 1) {
                myFadeAlpha = 1f
                done = true
                val stagePart = checkNotNull(rootPart.contentContainer)
                // The fading view's display object is moved out of the texture container into the
                // content container before finishFade empties that container, so it keeps
                // rendering directly once the default view is removed.
                stagePart.addChild(checkNotNull(fadingView.dob))
                rootPart.remove(defaultView)
                setView(fadingView)
            }
        } else {
            myFadeAlpha -= dt * myAlphaSpeedPerMs
            if (myFadeAlpha < 0) {
                myFadeAlpha = 0f
                done = true
                // After fading out, only the default view stays in the root part.
                rootPart.remove(fadingView)
                setView(defaultView)
            }
        }
        fadeSprite.setAlpha(myFadeAlpha)
        if (done) {
            finishFade()
        }
    }

    private fun setView(view: LandscapeView) {
        val landscape = checkNotNull(landscape)
        if (landscape.view === view) return
        landscape.view = view
    }

    private fun updateView() {
        // While detached nothing changes; doAttach calls this again on attach.
        if (!isAttached) return
        val defaultView = myDefaultView!!
        val sunElevation = stageModel.astro.sunMoonState.sunPosition.elevation
        // Fade speed grows with sun elevation. The call maps 1.5 to 0.001 and 10 to 0.01 alpha per
        // ms, so a full fade takes about 1000 ms at the night threshold and about 100 ms at 10.
        // Above 10 the speed is 0.1, about 10 ms.
        myAlphaSpeedPerMs = MathUtil.map(sunElevation.toFloat(), SUN_ELEVATION_NIGHT.toFloat(), SUN_ELEVATION_DAY.toFloat(), 0.001f, 0.01f)
        if (sunElevation > SUN_ELEVATION_DAY) myAlphaSpeedPerMs = 0.1f
        val currentViewInfo = findCurrentViewInfo()

        run {
            // When it is not night, the night view fades out if one exists; otherwise the default
            // view is simply shown.
            if (currentViewInfo == null || LandscapeViewInfo.ID_NIGHT != currentViewInfo.id) {
                val nightView = myNightView
                if (nightView != null) {
                    setTargetVisibility(nightView, 0L, false)
                    return@run
                }
                setView(defaultView)
                return@run
            }
            var nightView = myNightView
            if (nightView == null) {
                nightView = PhotoLandscapeView(landscape, currentViewInfo)
                nightView.name = "view.night"
                myNightView = nightView
            }
            // A preload is already in flight; onNightViewPreloadFinish will call updateView again.
            if (myNightViewLoadTask != null) return@run
            val nightViewLoadTask = nightView.requestCompositePreloadTask()
            myNightViewLoadTask = nightViewLoadTask
            // If there is a task to run, the default view stays shown until it finishes. With no
            // task, the night view fades in, delayed by NIGHT_ENTRANCE_DELAY_MS when the
            // manifest's entranceMode is 0.
            if (nightViewLoadTask != null) {
                nightViewLoadTask.onFinishSignal.add(onNightViewPreloadFinish)
                nightViewLoadTask.start()
                setView(defaultView)
            } else {
                setTargetVisibility(nightView, if (currentViewInfo.manifest.entranceMode == 0) NIGHT_ENTRANCE_DELAY_MS else 0L, true)
            }
        }
    }

    private fun setTargetVisibility(fadingView: LandscapeView, fadeDelay: Long, targetVisibility: Boolean) {
        val landscape = checkNotNull(landscape)
        val anyFadingView = myFadingView
        // A fade already heading toward the same target is left as it is.
        if (anyFadingView != null && myTargetVisibility == targetVisibility) return
        // we animate day to night or night to day
        if (anyFadingView == null && targetVisibility == (myNightView?.parent != null)) return

        myFadeDelay = fadeDelay
        myTargetVisibility = targetVisibility
        if (myDefaultView!! == fadingView) throw IllegalStateException("Default fadingView fade is not supported")
        // A fresh fade needs the default view in the root part, added before the fading view. So
        // if the default view is missing, the fading view is taken out first and re-added after
        // it.
        if (anyFadingView == null) {
            myFadingView = fadingView
            val rootPart = landscape.rootPart
            if (myDefaultView!!.parent == null) {
                if (fadingView.parent != null) {
                    rootPart.remove(fadingView)
                }
                rootPart.add(myDefaultView!!)
            }

            if (fadingView.parent == null) {
                rootPart.add(fadingView)
            }

            // The fading view's display object moves into the texture display's container. The
            // display's sprite, placed in the content container, shows that texture at
            // myFadeAlpha, and the display itself goes at index 0 of the stage.
            val stage = landscape.stage!!
            val renderer = stage.renderer as GlRenderer
            val fadeDisplay = RenderedTextureDisplay(renderer)

            stage.addChildAt(fadeDisplay, 0)
            val stagePart = rootPart.contentContainer
            stagePart.addChild(fadeDisplay.displaySprite)
            if (!fadingView.isAttached) throw IllegalStateException("fadingView is detached")
            val fadingViewDob = fadingView.dob ?: throw IllegalStateException("fadingView.getDob() is null")
            fadeDisplay.container.addChild(fadingViewDob)
            fadeDisplay.displaySprite.setAlpha(myFadeAlpha)
            myFadeDisplay = fadeDisplay

            stageModel.ticker.onTick.add(onFadeTick)
        } else if (anyFadingView != fadingView) {
            throw IllegalStateException("myFadingView is not null")
        }
    }

    private fun cancelFade() {
        val landscape = checkNotNull(landscape)
        finishFade()
        // The night view is also dropped from the root part, whichever direction the fade was
        // heading.
        landscape.rootPart.remove(myNightView!!)
    }

    private fun finishFade() {
        // Detaches the texture display from its parent and its sprite from that sprite's parent,
        // skipping both when the display is already disposed; the fade fields and the tick
        // listener are cleared in every case.
        myFadeDisplay?.let {
            val parent = it.parent!!
            var display = it
            if (!display.isDisposed()) {
                display.container.removeChildren()
                parent.removeChild(display)
                val displaySprite = display.displaySprite
                val spriteParent = displaySprite.parent
                if (spriteParent != null) spriteParent.removeChild(displaySprite)
            }
        }
        myFadeDisplay = null
        myFadingView = null
        stageModel.ticker.onTick.remove(onFadeTick)
    }

    companion object {
        /**
         * Bounds for the fade speed mapping; SUN_ELEVATION_NIGHT is also the elevation below which
         * the night view is chosen.
         */
        private const val SUN_ELEVATION_DAY = 10.0
        private const val SUN_ELEVATION_NIGHT = 1.5
        private const val NIGHT_ENTRANCE_DELAY_MS = 1000L
    }
}
