package yo.lib.gl.stage.landscape.parts.horse

/** Where horses walk: between left and right, along the ground at y (vector units). */
class HorseWalkingArea(@JvmField val left: Float, @JvmField val right: Float, @JvmField val y: Float)
