package weather.model

/**
 * Compares values that may be missing; a missing value is less than any other.
 */
object ValueComparator {
    @JvmStatic
    fun compare(a: Float?, b: Float?): Int = when {
        // Two missing values are equal. Otherwise the Float order applies, e.g. null < -5.
        a == null -> if (b == null) 0 else -1
        b == null -> 1
        else -> a.compareTo(b)
    }
}
