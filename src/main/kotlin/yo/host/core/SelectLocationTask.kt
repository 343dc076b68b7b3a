package yo.host.core

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.LoadTask
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta

/**
 * Points a stage at a location: its moment model follows the location, and the task finishes once
 * the model knows the place the id resolves to. A photo landscape given to preload has its
 * manifest loaded alongside; that load may fail.
 */
class SelectLocationTask(private val stage: YoStage, val locationId: String) : CompositeTask() {
    private var preloadLandscapeId: String? = null

    init {
        name = "SelectLocationTask, id=$locationId"
    }

    fun setPreloadLandscapeId(id: String?) {
        preloadLandscapeId = id
    }

    override fun doInit() {
        add(LocationTask(stage.model.momentModel))
        val id = preloadLandscapeId
        // Only a remote, local or content-URL id gets its manifest loaded. Any other id, or none,
        // is not preloaded.
        if (id != null && (LandscapeInfo.isRemote(id) || LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id))) {
            add(LandscapeManifestLoadTask(id), true)
        }
    }

    private inner class LocationTask(private val model: MomentModel) : LoadTask() {
        private val onModelChange = EventListener<Event> { e ->
            val delta = (e as DeltaEvent).delta as MomentModelDelta
            // The task ends only on a location change for this task's id that has resolved.
            // Changes for an earlier id, or before resolution, are ignored.
            if (delta.location && model.locationId == locationId && model.resolvedId != null) done()
        }

        override fun doStart() {
            // Listening starts before the id is set, so a change that setLocationId dispatches at
            // once is not missed.
            model.onChange.add(onModelChange)
            model.setLocationId(locationId)
        }

        override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
            // Removed however the task ends, so the model keeps no listener of a finished task.
            model.onChange.remove(onModelChange)
        }
    }
}
