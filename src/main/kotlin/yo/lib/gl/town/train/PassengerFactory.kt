package yo.lib.gl.town.train

import core.math.Interpolator
import core.math.Keyframe
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.util.RandomUtil
import yo.lib.gl.town.man.Man

/** Makes the passengers of a train's carriages, people of the armature factories. */
class PassengerFactory(private val factories: ArmatureFactoryCollection) {
    /**
     * Each passenger is the armature named by one of PEOPLE, picked at random.
     */
    fun randomisePassenger(): Man = Man(factories.buildArmature(RandomUtil.randomString(PEOPLE)))

    companion object {
        // The armature names passengers are drawn from; the keyframes below are keyed by hour, 0
        // to 23.
        private val PEOPLE = arrayOf("gentleman", "woman", "boy", "girl")

        /** How full the trains are at a local hour, 0..1: busy in the morning and evening rush. */
        @JvmField
        val densityInterpolator = Interpolator(arrayOf(
            Keyframe(0f, 0.1f), Keyframe(6f, 0.3f), Keyframe(8f, 1f), Keyframe(10f, 0.5f),
            Keyframe(17f, 0.5f), Keyframe(18f, 1f), Keyframe(20f, 0.4f), Keyframe(23f, 0.1f)
        ))
    }
}
