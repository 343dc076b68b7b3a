package rs.lib.mp

/** The numbers from start to end. */
class Range(val start: Float, val end: Float)
