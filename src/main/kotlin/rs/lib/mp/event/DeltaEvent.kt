package rs.lib.mp.event

/**
 * An event that carries what changed.
 */
class DeltaEvent(type: String, @JvmField val delta: Any?) : Event(type)
