package app.core.stage.landscape.seasonal

/**
 * A plain val with JvmField, so Java reads it as a static field.
 */
object SeasonalConstants {
    /** The distance of the seasonal landscapes' near objects (house, trees, fences), metres. */
    @JvmField
    val defaultDistance = 500f
}
