package rs.lib.mp.event

/** A listener that passes each value to the block. */
fun <T> createListener(block: (T?) -> Unit): EventListener<T> = EventListener { block(it) }
