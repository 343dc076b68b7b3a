package rs.lib.mp.util

/**
 * Values for a URL parameter that make each URL new to the caches on the way.
 */
object CacheBuster {
    private var count = 0

    /**
     * The counter keeps two values made in the same millisecond distinct, and synchronized keeps
     * each increment whole.
     */
    @JvmStatic
    fun create(): String = synchronized(this) { "${System.currentTimeMillis()}-${++count}" }
}
