package yo.host.ui.landscape.thumbnail.listener

import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

/** Where a thumbnail loader puts a thumbnail: it starts the load, with what to show meanwhile. */
interface ThumbnailLoadListener {
    /**
     * Called as a load begins, before load runs.
     */
    fun onLoadStart()

    /** Runs the Picasso request into this target; the callback hears how it ended. */
    fun load(creator: RequestCreator, callback: Callback)

    /**
     * The resource to show while the thumbnail loads.
     */
    fun setPlaceholder(resId: Int)
}
