package rs.lib.mp.ui.skin

import lib.base.DeviceProfile
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The look of the GL UI: its scale and its named colours and values. The scheme change event fires
 * when they change.
 */
class Skin {
    /**
     * Colours as 0xRRGGBB without alpha; alphas are kept apart in floats.
     */
    internal val colors = hashMapOf(
        "minorColor" to 0xffffff,
        "focusColor" to 0x2f8fff,
        "darkBackgroundColor" to 0x000000
    )
    internal val floats = hashMapOf(
        "alpha" to 0.8f,
        "darkBackgroundAlpha" to 0.5f
    )
    private val schemeChangeEvent = Signal<Event>()
    /**
     * One back controller per skin, made with it and never replaced.
     */
    private val backController = BackController()

    /** Pixels per UI unit. */
    fun getScale(): Float = DeviceProfile.density

    /** The colour of the key; an unknown key is an error. */
    fun getColor(key: String): Int = colors[key] ?: throw IllegalArgumentException("no color, key=$key")

    /**
     * An unknown key throws here, where ColorPalette's alphaOf gives NaN.
     */
    fun getFloat(key: String): Float = floats[key] ?: throw IllegalArgumentException("no value, key=$key")

    fun getSchemeChangeEvent(): Signal<Event> = schemeChangeEvent

    /** Where the UI asks to go back, as the device's back key does. */
    fun getBackController(): BackController = backController
}

/** Tells onBack's listeners that the UI asked to go back. */
class BackController {
    @JvmField
    val onBack = Signal<Event>()

    fun back() {
        onBack.dispatch(Event("back"))
    }
}
