package rs.lib.util

class StringUtil private constructor() {

    /** A hash code as it shows in object names, e.g. 255 gives "ff". */
    fun formatHashCode(hashCode: Int): String = Integer.toHexString(hashCode)

    companion object {
        // The only instance, and formatHashCode is reached through it. A negative code prints
        // unsigned, e.g. -1 gives "ffffffff".
        @JvmField
        val instance = StringUtil()

        /** Equal texts, or both null. */
        @JvmStatic
        fun equal(a: String?, b: String?): Boolean = a == b

        /** The parts one after another; a null part reads "null". */
        @JvmStatic
        fun concat(vararg parts: String?): String = parts.joinToString("")
    }
}
