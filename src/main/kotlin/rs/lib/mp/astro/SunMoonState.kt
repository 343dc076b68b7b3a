package rs.lib.mp.astro

/** Where the sun is at a moment and place. */
class SunMoonState {
    /**
     * Elevation is 0 until a computed position is set.
     */
    var sunPosition = SunMoonStateComputer.SunPosition(0.0)
}
