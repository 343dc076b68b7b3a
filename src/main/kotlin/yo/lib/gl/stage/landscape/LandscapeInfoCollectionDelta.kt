package yo.lib.gl.stage.landscape

/** The info deltas of one change batch of the collection, by landscape id, in arrival order. */
class LandscapeInfoCollectionDelta {
    val map = HashMap<String, ArrayList<LandscapeInfoDelta>>()

    fun put(id: String, delta: LandscapeInfoDelta) {
        // Several deltas for one id pile up in its list instead of replacing each other.
        map.getOrPut(id) { ArrayList() }.add(delta)
    }
}
