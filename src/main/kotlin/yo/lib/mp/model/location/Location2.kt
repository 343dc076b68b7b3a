package yo.lib.mp.model.location

import app.core.json.JsonUtil
import org.json.JSONObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.model.repository.Options

/**
 * The LocationInfo of each known location, by normalized id. The infos are kept in the options
 * under "locationManager/infos" and written again whenever one of them applies a change.
 */
object Location2 {
    private val infos = HashMap<String, LocationInfo>()

    /**
     * The info is looked up again by the delta's id instead of using the sender, so an info no
     * longer held here writes nothing.
     */
    private val onInfoChange = EventListener<Event> { e ->
        val id = ((e as DeltaEvent).delta as LocationInfoDelta).id
        val info = get(id)
        if (info != null) write(info)
    }

    @JvmStatic
    fun get(id: String?): LocationInfo? = LocationIds.normalize(id)?.let { infos[it] }

    @JvmStatic
    fun requireInfo(id: String?): LocationInfo = get(id) ?: throw IllegalStateException("LocationInfo missing, id=$id")

    /**
     * A known location takes the new server record and keeps the user's choices; an unknown one
     * is added. Either way the info is written to the options.
     */
    @JvmStatic
    fun put(info: LocationInfo) {
        val id = info.getId() ?: throw IllegalArgumentException("LocationInfo without id")
        val known = infos[id]
        if (known == null) {
            infos[id] = info
            info.onChange.add(onInfoChange)
            write(info)
            return
        }
        // The same instance is already held, so there is nothing to merge and nothing is written.
        if (known === info) return
        // Only the server record is taken over, so the user's choices in the held info stay.
        known.serverInfo.assign(info.serverInfo)
        // Marking the shape changed gives apply() something to flush; its onChange then writes the
        // info.
        known.shape().changed = true
        known.apply()
    }

    /** Replaces the infos with those kept in the options. */
    @JvmStatic
    fun readOptions() {
        // Listeners come off first, so infos dropped here no longer write to the options.
        for (info in infos.values) info.onChange.remove(onInfoChange)
        infos.clear()
        val json = JsonUtil.getObject(JsonUtil.getObject(Options.getRead().json, "locationManager"), "infos") ?: return
        for (key in json.keys()) {
            val info = LocationInfo.parse(json.getJSONObject(key).toString())
            // A stored record without an id is skipped.
            val id = info.getId() ?: continue
            infos[id] = info
            info.onChange.add(onInfoChange)
        }
    }

    private fun write(info: LocationInfo) {
        val manager = JsonUtil.getOrCreateObject(Options.getWrite().json, "locationManager", true)
        // Keyed by id, so writing a location again replaces its earlier entry.
        JsonUtil.getOrCreateObject(manager, "infos", true)!!.put(info.getId(), JSONObject(info.toJsonString()))
        Options.getWrite().invalidate()
    }
}
