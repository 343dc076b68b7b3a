package rs.lib.util

/**
 * hasBits with a zero mask is always true. For example, value 6 with mask 2 gives true, and with
 * mask 9 gives false.
 */
object BitUtil {
    /** Whether value has all the bits of mask set. */
    @JvmStatic
    fun hasBits(value: Int, mask: Int): Boolean = value and mask == mask
}
