package rs.lib.mp.time

import android.text.format.DateFormat
import rs.lib.mp.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The time formats of the device's clock setting.
 */
object TimeFormats {
    /** For listeners to the clock setting; nothing in this build watches it, so it never fires. */
    @JvmField
    val onChange = Signal<Event>()

    /**
     * Both made once and shared; getCurrent picks one on each call, so a changed device setting
     * shows at the next call.
     */
    private val h24 = TimeFormat(true)
    private val h12 = TimeFormat(false)

    /** The format the device's clock uses now. */
    @JvmStatic
    fun getCurrent(): TimeFormat = if (DateFormat.is24HourFormat(AppContext.instance.context)) h24 else h12
}
