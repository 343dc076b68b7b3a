package yo.lib.gl.stage

import app.render.GlRenderer
import rs.lib.gl.sprite.GlSpriteTreeLoadTask
import rs.lib.gl.sprite.SpriteTreeLoadTask

/**
 * The textures a stage's landscapes share: the landscape share sprite tree (smoke puffs and the
 * like, in the assets folder landscape/share/common), loaded once by the first landscape part that
 * preloads it.
 */
class TextureController(renderer: GlRenderer) {
    val landscapeShareTask: SpriteTreeLoadTask = GlSpriteTreeLoadTask(renderer, "landscape/share/common", true)

    fun dispose() {
        // Only a loaded tree is disposed and a running load is cancelled; a load that never
        // started or failed needs nothing.
        if (landscapeShareTask.isSuccess) landscapeShareTask.spriteTree.dispose()
        else if (landscapeShareTask.isRunning) landscapeShareTask.cancel()
    }
}
