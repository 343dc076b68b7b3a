package rs.lib.mp.astro

/**
 * A point on the Earth, in degrees.
 */
class GeoLocation(val latitude: Double, val longitude: Double)
