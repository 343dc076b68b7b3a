package yo.skyeraser.core

import android.content.Context
import java.io.File

/** The landscape photo editor's core: where it keeps what it makes of landscapes (their thumbnails). */
class SkyEraserCore(private val context: Context) {
    /**
     * A folder in the app's files dir; this call does not create it.
     */
    fun getStorage(): File = File(context.filesDir, "skyeraser")
}
