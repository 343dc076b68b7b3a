package rs.lib.mp.event

/**
 * Keeps listeners and calls them, in the order they were added, with each dispatched value.
 */
open class Signal<T> {
    private var listeners = ArrayList<EventListener<in T>>()
    private val onceListeners = HashSet<EventListener<in T>>()

    fun add(listener: EventListener<in T>) {
        // Adding a listener that is already there does nothing.
        if (listeners.contains(listener)) return
        // Copy-on-write: a dispatch loops over the list it started with, so adds and removes from
        // a listener never disturb that loop.
        listeners = ArrayList(listeners).also { it.add(listener) }
    }

    /** The listener is removed before its first call. */
    fun addOnce(listener: EventListener<in T>) {
        add(listener)
        // A listener already added normally becomes a once listener too.
        onceListeners.add(listener)
    }

    fun remove(listener: EventListener<in T>) {
        if (!listeners.contains(listener)) return
        listeners = ArrayList(listeners).also { it.remove(listener) }
        onceListeners.remove(listener)
    }

    fun removeAll() {
        listeners = ArrayList()
        onceListeners.clear()
    }

    fun has(listener: EventListener<in T>): Boolean = listeners.contains(listener)

    /** Listeners added or removed while dispatching take effect from the next dispatch. */
    open fun dispatch(value: T? = null) {
        for (listener in listeners) {
            // A once listener is removed before its call, so a dispatch from inside it does not
            // call it again.
            if (onceListeners.remove(listener)) remove(listener)
            @Suppress("UNCHECKED_CAST")
            (listener as EventListener<T?>).onEvent(value)
        }
    }
}
