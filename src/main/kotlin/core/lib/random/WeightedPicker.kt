package core.lib.random

import kotlin.random.Random

/**
 * Picks one of its items at random, each as likely as its weight is of the weights' sum.
 */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    private val total = items.sumOf { it.first.toDouble() }.toFloat()

    fun pick(): T {
        var r = Random.nextFloat() * total
        for ((weight, item) in items) {
            if (r < weight) return item
            r -= weight
        }
        return items.last().second
    }
}
