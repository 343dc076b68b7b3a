package yo.host

import org.json.JSONObject
import rs.lib.mp.Threads
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.time.TimeUtils
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import java.util.Random

/**
 * The landscape that "#random" stands for: one of the candidate landscapes, picked again by
 * update() once it has been shown for an hour. Each pick is written to the options through the
 * resolver, so it lasts across restarts.
 */
class RandomLandscapeStore(private val resolver: LandscapeResolver) {
    @JvmField
    val onChange = Signal<Event>()

    /** The landscape ids to pick from: the app's landscapes, premium ones only with the full version. */
    val candidates: List<String>
        get() {
            val free = Host.geti().getModel().getLicenseManager().isFree()
            // A landscape without an id is dropped. With the free version, the premium ones are
            // left out too.
            return LandscapeInfoCollection.getAll().filter { !(free && it.isPremium) }.mapNotNull { it.id }
        }

    private var landscapeId: String? = null
    private var timestamp = 0L
    private val random = Random()

    fun getLandscapeId(): String? {
        if (landscapeId == null) pick()
        return landscapeId
    }

    /** Picks another landscape when the current one is due, and tells onChange's listeners. */
    fun update() {
        // Picks when nothing is picked yet, or once ROTATION_INTERVAL_MS (3600000 ms, one hour)
        // has passed. A pick 59 minutes old is kept; one 60 minutes old is replaced.
        if (landscapeId != null && TimeUtils.now() - timestamp < ROTATION_INTERVAL_MS) return
        val old = landscapeId
        pick()
        // Listeners hear only of a different landscape. Re-picking the only candidate stays
        // silent, though its timestamp moved.
        if (landscapeId != old) onChange.dispatch(Event(Event.CHANGE))
    }

    fun reset() {
        landscapeId = null
        timestamp = 0L
        invalidate()
    }

    fun readJson(json: JSONObject?) {
        // A missing or null landscapeId reads as none, so the first getLandscapeId() picks. A
        // missing timestamp reads as 0.
        landscapeId = if (json == null || json.isNull("landscapeId")) null else json.getString("landscapeId")
        timestamp = json?.optLong("timestamp") ?: 0L
    }

    fun writeJson(json: JSONObject) {
        json.put("landscapeId", landscapeId ?: JSONObject.NULL)
        json.put("timestamp", timestamp)
    }

    private fun pick() {
        val candidates = candidates
        // Avoids repeating the current landscape. With a single candidate, that one is picked
        // again.
        val others = candidates.filter { it != landscapeId }.ifEmpty { candidates }
        // No candidates: the id and timestamp stay as they were, and nothing is written.
        if (others.isEmpty()) return
        landscapeId = others[random.nextInt(others.size)]
        timestamp = TimeUtils.now()
        invalidate()
    }

    private fun invalidate() {
        resolver.markPendingUpdate()
        // Marked now and written on a later turn of the main thread, so several changes in one
        // turn are written once.
        Threads.getMainController().post { resolver.flushPendingUpdate() }
    }

    companion object {
        const val ROTATION_INTERVAL_MS = 3600000L
    }
}
