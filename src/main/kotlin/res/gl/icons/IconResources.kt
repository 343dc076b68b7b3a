package res.gl.icons

import app.render.GlRenderer
import rs.lib.gl.sprite.GlSpriteTreeLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.task.LoadTask

/**
 * The GL UI's icons: the sprite tree in the assets' "icons" folder, whose library builds them by
 * name. It is loaded once, by the task createLoadTask gives, before the UI that shows icons is made.
 */
class IconResources private constructor(private val tree: SpriteTree) {
    @JvmField
    val library = Library()

    /**
     * Inner, so each icon is built from this instance's tree.
     */
    inner class Library {
        /** A new display object of the named icon; null when there is none. */
        fun create(name: String): DisplayObject? = tree.buildDob(name)
    }

    companion object {
        /**
         * Stays null until a load succeeds; a failed load keeps any earlier icons.
         */
        private var instance: IconResources? = null

        /**
         * Throws until the task from createLoadTask has finished with success.
         */
        @JvmStatic
        fun getInstance(): IconResources = instance ?: throw IllegalStateException("icons not loaded")

        /** Loads the icons into the renderer's textures; getInstance() gives them once it succeeds. */
        @JvmStatic
        fun createLoadTask(renderer: GlRenderer): LoadTask {
            val task = GlSpriteTreeLoadTask(renderer, "icons", true)
            task.onFinishSignal.add {
                // Set only on success.
                if (task.isSuccess) instance = IconResources(task.spriteTree)
            }
            return task
        }
    }
}
