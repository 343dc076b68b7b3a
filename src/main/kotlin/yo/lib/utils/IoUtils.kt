package yo.lib.utils

import app.core.Log
import java.io.Closeable
import java.io.IOException

object IoUtils {
    /** Closes the stream, if any; a failure to close is only logged. */
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.warn("close failed: $e")
        }
    }
}
