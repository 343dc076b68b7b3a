package yo.lib.gl.stage.sky.lightening

import app.render.GlRenderer
import rs.lib.gl.sprite.AssetsSpriteTreeLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeLoadTask
import rs.lib.mp.display.Container
import rs.lib.mp.task.LoadTask

/**
 * The lightning of a sky. Its bolts are the clips "lightening1" to "lightening5" of the sprite tree
 * at path, which preload() loads.
 */
class LighteningBox : Container() {
    lateinit var renderer: GlRenderer
    lateinit var path: String

    private var tree: SpriteTree? = null
    private var task: SpriteTreeLoadTask? = null

    fun isPreloaded(): Boolean = tree != null

    /** The load of the bolts, started; the one that runs when there is one. */
    fun preload(): LoadTask {
        // A load that is running or has succeeded is returned again. A failed one clears task, so
        // the next call starts a new load.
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

    override fun dispose() {
        tree?.dispose()
        super.dispose()
    }
}
