/*
 * Keeps one registry of LandscapeInfo objects keyed by id and batches their changes into a single
 * LandscapeInfoCollectionDelta, which is dispatched through onChange. Before initComplete() no
 * changes are recorded. After it, put() and each info's own change events add entries to the delta
 * from requestDelta(), whose first call in a batch invalidates validateAction. When that action
 * runs on the main controller, or apply() forces it, validate() calls apply() on every info, then
 * dispatches and clears the pending delta.
 */
package yo.lib.gl.stage.landscape

import android.text.TextUtils

import app.core.AppHost

import rs.lib.mp.Features
import rs.lib.mp.RsRunnable
import rs.lib.mp.Threads
import rs.lib.mp.action.DelayAction
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.event.EventListener
import app.core.Log

object LandscapeInfoCollection {
    private val infoMap = HashMap<String, LandscapeInfo>()
    private var debugInfoMapIterating = false
    private var delta: LandscapeInfoCollectionDelta? = null
    var onChange = Signal<Event>()
    private val validateAction = DelayAction(object : RsRunnable() {
        override fun run() {
            validate()
        }
    }, "LandscapeInfoCollection.validate()", Threads.getMainController())
    private var isInitialized = false

    @JvmStatic
    fun apply() {
        AppHost.instance.mainThread.assertThread()
        validateAction.apply()
    }

    @Synchronized
    private fun applyInvalidInfos() {
        AppHost.instance.mainThread.assertThread()
        for (id in infoMap.keys) {
            val info = checkNotNull(infoMap[id])
            info.apply()
        }
        debugInfoMapIterating = false
    }

    @JvmStatic
    operator fun contains(info: LandscapeInfo): Boolean {
        return infoMap[info.id] != null
    }

    @JvmStatic
    @Synchronized
    operator fun get(landscapeId: String): LandscapeInfo? {
        return infoMap[landscapeId]
    }

    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo?) {
        // Before initComplete() infos may be registered from any thread; afterwards only from the
        // main thread.
        if (isInitialized) {
            AppHost.instance.mainThread.assertThread()
        }
        if (info == null) {
            Log.error("LandscapeInfoCollection.put(), info missing")
            return
        }
        val id = checkNotNull(info.id)
        if (TextUtils.isEmpty(id)) {
            throw RuntimeException("landscapeId can't be null")
        }
        // Duplicate ids throw only in debug builds; otherwise the new info replaces the old one in
        // the map.
        if (Features.isDebug && infoMap.containsKey(id)) throw RuntimeException("Info collection already has item for $id")
        if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
        infoMap[id] = info
        info.onChange.add(onInfoChange)
        if (isInitialized) {
            // An addition is reported, as a LandscapeInfoDelta for the new info, only after
            // initialization.
            requestDelta().put(id, LandscapeInfoDelta(info))
        }
    }

    /** The infos the collection holds. */
    @Synchronized
    fun getAll(): List<LandscapeInfo> = ArrayList(infoMap.values)

    fun has(id: String?): Boolean {
        if (id == null) {
            throw RuntimeException("landscapeId can't be null")
        }
        return infoMap.containsKey(id)
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        AppHost.instance.mainThread.assertThread()
        if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
        // Throws if no info is registered under landscapeId.
        val info = checkNotNull(infoMap.remove(landscapeId))
        info.onChange.remove(onInfoChange)
    }

    private fun validate() {
        Threads.getMainController().assertThread()
        // Returns without work unless a delta was requested since the last run, so an apply() with
        // no new changes does nothing.
        if (!validateAction.isInvalid()) return
        applyInvalidInfos()
        if (delta != null) {
            val delta = delta!!
            // The field is cleared before dispatch so that changes made by onChange listeners go
            // into a fresh delta and invalidate the action again.
            this.delta = null
            val e = DeltaEvent(Event.CHANGE, delta)
            onChange.dispatch(e)
        }
    }

    private val onInfoChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val infoDelta = (e as DeltaEvent).delta as LandscapeInfoDelta
            val id = checkNotNull(infoDelta.info.id)
            if (isInitialized) {
                // The info delta is merged into the collection delta later, on the main
                // controller's thread, not inside the listener; changes before initComplete() are
                // dropped.
                Threads.getMainController().post { requestDelta().put(id, infoDelta) }
            }
        }
    }

    /**
     * After this is called, changes are reported via onChange delta.
     */
    fun initComplete() {
        if (isInitialized) {
            throw IllegalStateException("already initialized")
        }
        isInitialized = true
        // Discards any delta requested earlier, so the first dispatched delta holds only changes
        // made after this call.
        delta = null
    }

    @Synchronized
    fun requestDelta(): LandscapeInfoCollectionDelta {
        var delta = delta
        if (delta == null) {
            delta = LandscapeInfoCollectionDelta()
            validateAction.invalidate()
            this.delta = delta
        }
        return delta
    }
}
