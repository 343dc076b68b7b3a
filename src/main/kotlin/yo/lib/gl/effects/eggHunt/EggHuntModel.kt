package yo.lib.gl.effects.eggHunt

/** The egg hunt of a stage: when it is on, landscapes hide eggs to find. Off unless turned on. */
class EggHuntModel {
    /**
     * A plain flag: changing it raises no event, and readers see it the next time they look.
     */
    var isEnabled = false
}
