package rs.lib.mp.time

/** A clock in milliseconds. */
fun interface TimeSource {
    /**
     * Read anew on each call; the value is the clock's time at that call.
     */
    fun now(): Long
}
