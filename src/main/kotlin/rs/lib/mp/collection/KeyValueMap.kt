package rs.lib.mp.collection

/**
 * Values by key, read-only.
 */
class KeyValueMap<K, V>(private val map: Map<K, V> = emptyMap()) {
    fun keys(): Iterable<K> = map.keys

    /**
     * A missing key gives null, as does a key mapped to null.
     */
    operator fun get(key: K): V? = map[key]
}
