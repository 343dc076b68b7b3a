package core.math

/** A value at a key, e.g. a density at an hour. */
class Keyframe(val key: Float, val value: Float)
