/*
 * Shares the landscape shown on the card: share() takes the bitmap the activity's CardViewModel
 * last loaded and writes it as a JPEG into the app cache on a new thread. Back on the main thread,
 * it either builds a send intent wrapped in a chooser and hands it to onStartActivity, or reports
 * an error. The owner sets the three callbacks and calls dispose when it goes away; a write that
 * finishes after that reports nothing.
 */
package yo.host.ui.landscape.card

import android.content.Intent
import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders
import app.core.AppHost
import landscape.url.LandscapeUrls
import rs.lib.mp.locale.Localizer
import yo.host.ui.landscape.model.LandscapeViewItem
import yo.host.ui.landscape.util.LandscapeShareUtil
import yo.lib.gl.stage.landscape.LandscapeInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Shares the landscape of the card: its picture (the loaded card's, written to a file off the main
 * thread meanwhile) with its title and, for a server landscape, its address.
 */
class LandscapeCardShareController(private val activity: AppCompatActivity) {
    private var onError: ((String?) -> Unit)? = null
    private var onProgress: ((Boolean) -> Unit)? = null
    private var onStartActivity: ((Intent) -> Unit)? = null
    private var disposed = false

    fun setOnError(callback: (String?) -> Unit) {
        onError = callback
    }

    fun setOnProgress(callback: (Boolean) -> Unit) {
        onProgress = callback
    }

    fun setOnStartActivity(callback: (Intent) -> Unit) {
        onStartActivity = callback
    }

    fun share(item: LandscapeViewItem) {
        val cardViewModel = ViewModelProviders.of(activity).get(CardViewModel::class.java)
        // Precondition: the card has loaded a picture; with no result yet or a failed load, this
        // throws.
        val bitmap = checkNotNull(cardViewModel.getLoadResult().getValue()?.getData())
        // Every share writes the same path, so each one overwrites the last.
        val file = File(activity.cacheDir, "share/landscape.jpg")
        onProgress?.invoke(true)
        Thread {
            // written is compress's own result, and false too when opening the file throws an
            // IOException.
            val written = try {
                checkNotNull(file.parentFile).mkdirs()
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            } catch (e: IOException) {
                false
            }
            AppHost.instance.mainHandler.post {
                if (disposed) return@post
                onProgress?.invoke(false)
                if (written) onStartActivity?.invoke(createIntent(item, file)) else onError?.invoke(Localizer.get("Error"))
            }
        }.start()
    }

    private fun createIntent(item: LandscapeViewItem, file: File): Intent {
        val title = item.title ?: Localizer.get("Landscape")
        val text = if (LandscapeInfo.isRemote(item.landscapeId)) title + "\n" + LandscapeUrls.getLandscapeUrl(item.id) else title
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, LandscapeShareUtil.FILE_PROVIDER_AUTHORITY, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return LandscapeShareUtil.createChooserIntent(intent)
    }

    /**
     * After this, a thread still writing returns early on the main thread, and no callback reaches
     * the activity.
     */
    fun dispose() {
        disposed = true
        onError = null
        onProgress = null
        onStartActivity = null
    }
}
