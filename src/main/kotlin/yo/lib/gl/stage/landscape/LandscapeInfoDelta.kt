package yo.lib.gl.stage.landscape

/** What changed in a LandscapeInfo since its last dispatch; all means any of its fields. */
class LandscapeInfoDelta(val info: LandscapeInfo) {
    @JvmField
    var all = false
}
