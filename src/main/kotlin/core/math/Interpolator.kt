package core.math

/**
 * The value at a key, straight between the keyframes around it (given in key order); before the
 * first and after the last it is theirs.
 */
class Interpolator(private val keyframes: Array<Keyframe>) {
    fun get(key: Float): Float {
        // Needs at least one keyframe, since an empty array throws here.
        if (key <= keyframes.first().key) return keyframes.first().value
        for (i in 1 until keyframes.size) {
            val b = keyframes[i]
            if (key <= b.key) {
                val a = keyframes[i - 1]
                // Example: with keyframes (0, 10) and (2, 20), key 1 gives 15.
                return a.value + (b.value - a.value) * (key - a.key) / (b.key - a.key)
            }
        }
        return keyframes.last().value
    }
}
