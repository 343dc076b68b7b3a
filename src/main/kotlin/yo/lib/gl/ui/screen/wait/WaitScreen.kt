package yo.lib.gl.ui.screen.wait

import app.render.UnitQuad
import rs.lib.mp.Threads
import rs.lib.mp.display.Container
import rs.lib.mp.time.TimeUtils

/**
 * A plain screen over the stage while it loads. fadeOut() fades it away frame by frame, then hides
 * it and calls back on its thread, telling whether that was its first fade-out.
 */
class WaitScreen : Container() {
    fun interface FinishCallback {
        fun onFinish(isFirst: Boolean)
    }

    private val cover = UnitQuad()
    private var callback: FinishCallback? = null
    private var fadeStart = 0L
    private var fadeCount = 0

    init {
        name = "WaitScreen"
        cover.setColor(COLOR)
        addChild(cover)
    }

    fun fadeOut(callback: FinishCallback) {
        // A second call before the fade ends restarts it and replaces the callback.
        this.callback = callback
        fadeStart = TimeUtils.now()
    }

    override fun updateTransform() {
        val stage = stage
        // The cover follows the stage size every frame.
        if (stage != null) cover.setSize(stage.width.toFloat(), stage.height.toFloat())
        val callback = callback
        if (callback != null) {
            // Alpha falls in a straight line from 1 to 0 over FADE_MS: 200 ms in it is 0.5.
            alpha = 1f - (TimeUtils.now() - fadeStart).toFloat() / FADE_MS
            if (alpha <= 0f) {
                alpha = 0f
                isVisible = false
                // Cleared before calling back, so the callback fires once per fade.
                this.callback = null
                val isFirst = fadeCount++ == 0
                // Posted, so the callback runs after this transform pass rather than inside it.
                Threads.getCurrentController()!!.post { callback.onFinish(isFirst) }
            }
        }
        super.updateTransform()
    }

    private companion object {
        const val COLOR = 0x2a3444
        const val FADE_MS = 400f
    }
}
