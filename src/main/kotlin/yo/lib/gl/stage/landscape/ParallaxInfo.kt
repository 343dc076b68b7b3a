package yo.lib.gl.stage.landscape

/** How a photo view's parallax turns: its speed in rotations per second. */
class ParallaxInfo(val speedRps: Float) {
    /**
     * readJson uses SPEED_RPS for a parallax object without speedRps.
     */
    companion object {
        /** The speed of a view whose manifest gives none. */
        const val SPEED_RPS = 0.1f
    }
}
