package yo.host.ui.landscape.util

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import rs.lib.mp.locale.Localizer
import yo.lib.gl.stage.landscape.LandscapeInfo
import java.io.File

object LandscapeShareUtil {
    /** The app's files that other apps may read, by content address. */
    const val FILE_PROVIDER_AUTHORITY = "yo.app.files"

    /** Sends the landscape's file: a content landscape as it is, a local one through the app's file provider. */
    @JvmStatic
    fun createShareIntent(activity: FragmentActivity, info: LandscapeInfo): Intent {
        val localPath = info.localPath
        // FileProvider gives a local file a content address; the authority must match the provider
        // the app declares, or the call throws.
        val uri: Uri = if (localPath != null) FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, File(localPath)) else info.getUri()
        // The read grant lets the receiving app open the content address.
        return Intent(Intent.ACTION_SEND)
            .setType(LandscapeInfo.MIME_TYPE)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @JvmStatic
    fun createChooserIntent(intent: Intent): Intent = Intent.createChooser(intent, Localizer.get("Share"))
}
