package yo.lib.gl.stage.landscape

import rs.lib.mp.task.CompositeTask
import yo.lib.gl.stage.YoStage

/**
 * Loads a landscape for a YoStage: a subclass makes it in doInit and adds the tasks it needs; the
 * task is done when they are, with the landscape in `landscape`.
 */
open class LandscapeLoadTask(
    @JvmField protected val myYoStage: YoStage,
    val landscapeId: String
) : CompositeTask() {
    @JvmField
    var landscape: Landscape? = null
}
