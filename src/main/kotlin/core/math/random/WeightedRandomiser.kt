package core.math.random

import kotlin.random.Random

/** Picks one of the values, each with a chance in proportion to its weight. */
class WeightedRandomiser<T>(private val items: Array<Pair<Float, T>>) {
    private val total = items.sumOf { it.first.toDouble() }

    fun next(): T {
        var r = Random.nextDouble() * total
        for (item in items) {
            r -= item.first
            if (r < 0) return item.second
        }
        // Reached when rounding leaves r at zero or above after the last weight, or when all
        // weights are zero.
        return items.last().second
    }

    operator fun invoke(): T = next()
}
