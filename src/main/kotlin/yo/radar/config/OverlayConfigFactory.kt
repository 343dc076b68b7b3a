package yo.radar.config

import android.content.Context
import common.radar.map.tile.OverlayConfig
import yo.app.R

object OverlayConfigFactory {
    /**
     * The radar layer shows the selected frame, a little more opaque over the dark night map; the
     * secondary layer holds the next frame unseen, so that its tiles are there when it comes.
     */
    @JvmStatic
    fun create(context: Context, secondary: Boolean): OverlayConfig = when {
        // This is checked first, so the secondary layer stays invisible in night mode too.
        secondary -> OverlayConfig(0f)
        // Night mode comes from resources, so it follows the current configuration.
        context.resources.getBoolean(R.bool.isNightMode) -> OverlayConfig(0.85f)
        else -> OverlayConfig(0.7f)
    }
}
