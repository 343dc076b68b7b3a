package rs.lib.mp

/**
 * Switches for behaviour that only builds for debugging turn on.
 */
object Features {
    /** Report load errors that are otherwise only handled. */
    @JvmField
    var debugReports = false

    /** Debug checks and logs of the render code. */
    @JvmField
    var isDebug = false

    /** The second village landscape may be offered. */
    @JvmField
    var allowVillage2 = false

    /** Landscape downloads may be cached (LandscapeManifestLoadTask reads it). */
    @JvmField
    var cacheable = false
}
