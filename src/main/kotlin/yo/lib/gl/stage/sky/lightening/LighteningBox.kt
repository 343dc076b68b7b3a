package yo.lib.gl.stage.sky.lightening

import app.render.GlRenderer
import rs.lib.gl.sprite.AssetsSpriteTreeLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeLoadTask
import rs.lib.mp.display.Container
import rs.lib.mp.task.LoadTask
import rs.lib.mp.time.Timer
import yo.lib.gl.stage.sky.ClassicSky
import kotlin.random.Random

/**
 * The lightning of a sky. Its bolts are the clips "lightening1" to "lightening5" of the sprite tree
 * at path, which preload() loads. In a thunderstorm, while it plays, a bolt flashes at a random
 * place of the sky every few seconds.
 */
class LighteningBox : Container() {
    lateinit var renderer: GlRenderer
    lateinit var path: String

    private var tree: SpriteTree? = null
    private var task: SpriteTreeLoadTask? = null
    private var thunder = false
    private var play = false
    private var timer: Timer? = null
    private var flash: Lightening? = null

    fun isPreloaded(): Boolean = tree != null

    /** The load of the bolts, started; the one that runs when there is one. */
    fun preload(): LoadTask {
        task?.let { return it }
        val t = AssetsSpriteTreeLoadTask(renderer, path)
        task = t
        t.onFinishSignal.add {
            if (t.isSuccess) tree = t.spriteTree else task = null
        }
        t.start()
        return t
    }

    /** A bolt of the variant, 1 to 5; the bolts must be preloaded. */
    fun createLightening(variant: Int): Lightening = Lightening(tree!!.buildDob("lightening$variant") as Container)

    fun setThunder(value: Boolean) {
        thunder = value
        update()
    }

    fun setPlay(value: Boolean) {
        play = value
        update()
    }

    override fun dispose() {
        timer?.dispose()
        tree?.dispose()
        super.dispose()
    }

    private fun update() {
        if (thunder && play) {
            if (!isPreloaded()) preload()
            if (timer == null) schedule(Random.nextLong(1000, 6000))
            return
        }
        timer?.dispose()
        timer = null
        endFlash()
    }

    private fun schedule(delayMs: Long) {
        timer?.dispose()
        timer = Timer(delayMs, 1).also {
            it.onTick.add { step() }
            it.start()
        }
    }

    /** A flash begins, or the one that shows ends. */
    private fun step() {
        if (flash != null || !isPreloaded()) {
            endFlash()
            schedule(Random.nextLong(1000, 6000))
            return
        }
        val bolt = createLightening(Random.nextInt(1, 6))
        val width = (parent as? ClassicSky)?.getWidth() ?: 0f
        bolt.x = Random.nextFloat() * (width - bolt.getBody().getWidth()).coerceAtLeast(0f)
        addChild(bolt)
        flash = bolt
        schedule(200)
    }

    private fun endFlash() {
        flash?.let { removeChild(it) }
        flash = null
    }
}
