// Stand-in for the DragonBones runtime's Armature (outside code that no registry serves): a
// skeleton's display and the animation state the app drives. It keeps which animation plays and
// how far it has got; it poses no bones.
package dragonBones

import rs.lib.mp.display.Container

class Armature(val display: Container) {
    val animation = Animation()

    /** Advances the playing animation by dt milliseconds, scaled by its timeScale. */
    fun advanceTime(dt: Long) {
        animation.advance(dt)
    }
}

class Animation {
    var timeScale = 1f

    private var name: String? = null
    private var time = 0f

    /** Plays the named animation from its start. */
    fun gotoAndPlay(name: String) {
        // Any name is accepted here, unlike the DragonBones runtime, which plays only animations
        // its data defines.
        this.name = name
        time = 0f
    }

    internal fun advance(dt: Long) {
        if (name != null) time += dt / 1000f * timeScale
    }
}
