package yo.lib.model.repository

import org.json.JSONObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import java.io.File

/**
 * The app's options: one JSON document kept in a file on the device. Readers and writers share
 * it; invalidate() writes the file and tells onChange's listeners.
 */
class Options private constructor(private val file: File) {
    /**
     * Read once, when the options are made; a missing file starts an empty document.
     */
    var json: JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject()
        private set

    @JvmField
    val onChange = Signal<Event>()

    fun invalidate() {
        // The folder may not exist yet on a first write.
        file.parentFile?.mkdirs()
        // The whole document is written each time.
        file.writeText(json.toString())
        onChange.dispatch(Event(Event.CHANGE))
    }

    companion object {
        private var options: Options? = null

        /** Reads the options from the file; the app does this once at start. */
        @JvmStatic
        fun load(file: File) {
            options = Options(file)
        }

        @JvmStatic
        fun getRead(): Options = checkNotNull(options) { "Options not loaded" }

        @JvmStatic
        fun getWrite(): Options = getRead()
    }
}
