package rs.lib.mp

/**
 * Switches for behaviour; all but allowVillage2 are on only in builds for debugging.
 */
object Features {
    /** Report load errors that are otherwise only handled. */
    @JvmField
    var debugReports = false

    /** A debug build: debug checks and logs; unexpected server answers throw instead of ending in an error. */
    @JvmField
    var isDebug = false

    /** The second village landscape, the seasonal village, is offered. */
    @JvmField
    var allowVillage2 = true

    /** Landscape downloads may be cached (LandscapeManifestLoadTask reads it). */
    @JvmField
    var cacheable = false

    /** Developer tools in the screens (the location id, advanced settings). */
    @JvmField
    var developerMode = false

    /** Views follow changes of the device's clock format (TimeFormats.onChange). */
    @JvmField
    var trackTimeFormat = false

    /** Extra notes to the user about what the app does, for testing. */
    @JvmField
    var verbose = false
}
