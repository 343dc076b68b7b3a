/*
 * Picks random numbers in a range and random elements of arrays, all from the default
 * kotlin.random.Random.
 */
package rs.lib.util

import kotlin.random.Random

object RandomUtil {
    /** From a to b, both included. */
    @JvmStatic
    fun nextInt(a: Int, b: Int): Int = Random.nextInt(a, b + 1)

    /**
     * For a < b the result lies in [a, b), as nextFloat stays below 1.
     */
    @JvmStatic
    fun nextFloat(a: Float, b: Float): Float = a + Random.nextFloat() * (b - a)

    /**
     * An empty array throws, since Random.nextInt rejects a bound of zero.
     */
    @JvmStatic
    fun pickInt(values: IntArray): Int = values[Random.nextInt(values.size)]

    @JvmStatic
    fun pick(values: Array<Any?>): Any? = values[Random.nextInt(values.size)]

    @JvmStatic
    fun randomItem(values: Array<*>): Any? = values[Random.nextInt(values.size)]

    @JvmStatic
    fun randomString(values: Array<String>): String = values[Random.nextInt(values.size)]
}
