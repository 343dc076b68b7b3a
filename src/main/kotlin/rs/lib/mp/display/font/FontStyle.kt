package rs.lib.mp.display.font

/**
 * A font family and size; equal styles share one glyph cache.
 */
data class FontStyle(val family: String, val size: Float)
