/*
 * Shows a landscape's origin in a card's text view, reading the landscape from the fragment's
 * arguments. A server landscape gets a link to its page on the landscape server, with a handler
 * that opens that address; any other landscape gets the localized "Built into the app" line.
 * newInstance stores the item under "item" and attachView reads it back, so the fragment has to
 * come from newInstance before attachView runs.
 */
package yo.host.ui.landscape.card

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.core.platform.device.MemoryMonitor
import landscape.url.LandscapeUrls
import rs.android.ui.util.view.TextLinkUtil
import rs.lib.mp.locale.Localizer
import yo.app.R
import yo.host.ui.landscape.model.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo

/** Where the landscape comes from: a server landscape's page (a link to it), or built into the app. */
class ServerInfoFragment : Fragment() {
    fun attachView(view: ViewGroup) {
        // Throws when the fragment has no arguments or no parcelled item under "item".
        val item = checkNotNull(requireArguments().getParcelable<LandscapeViewItem>("item"))
        val text = view.findViewById<TextView>(R.id.server_info_text)
        if (LandscapeInfo.isRemote(item.landscapeId)) {
            // For a server landscape, item.id is the last path segment of its address, and the
            // page address is built from that short id.
            val url = LandscapeUrls.getLandscapeUrl(item.id)
            TextLinkUtil.setLink(text, url) { MemoryMonitor.openUrl(url) }
        } else {
            text.text = Localizer.get("Built into the app")
        }
    }

    companion object {
        fun newInstance(item: LandscapeViewItem): ServerInfoFragment = ServerInfoFragment().also {
            it.arguments = Bundle().apply { putParcelable("item", item) }
        }
    }
}
