package rs.lib.mp.style.color

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.ui.skin.Skin

/**
 * The colours and alphas of a skin by key, for controls that may have none: colorOf gives -1 and
 * alphaOf NaN for a key that is null or unknown. The dispatcher fires when the skin's scheme changes.
 */
class ColorPalette(private val skin: Skin) {
    /**
     * Read from the skin on each access, so it is always the skin's own signal.
     */
    val dispatcher: Signal<Event>
        get() = skin.getSchemeChangeEvent()

    /**
     * A null key finds nothing in the map, like an unknown one.
     */
    fun colorOf(key: String?): Int = skin.colors[key] ?: -1

    fun alphaOf(key: String?): Float = skin.floats[key] ?: Float.NaN
}
