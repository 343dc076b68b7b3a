package yo.host.ui.landscape.util.thumbnail

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.fragment.app.FragmentActivity
import app.render.Vector2
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import rs.lib.mp.event.Signal
import rs.lib.mp.event.createListener
import yo.host.ui.landscape.model.LandscapeViewItem
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader
import yo.host.ui.landscape.thumbnail.listener.ThumbnailLoadListener

/**
 * Loads one landscape's thumbnail as a bitmap: from the server, or for a local or content
 * landscape from its thumbnail file, which is made from the landscape's archive when it is not
 * there yet (then loaded again). onBitmapReady gets the bitmap, or null when a load failed.
 */
class ThumbnailLoader(activity: FragmentActivity) : LandscapeThumbnailLoader(activity) {
    val onBitmapReady = Signal<Bitmap>()

    /** Picasso keeps its targets weakly, so the loader holds this one. */
    private val target = object : Target, ThumbnailLoadListener {
        // This is the callback of the latest load; each load replaces it.
        private var callback: Callback? = null

        // The last bitmap stays where it is shown until the new one is ready.
        override fun onLoadStart() {}

        override fun load(creator: RequestCreator, callback: Callback) {
            this.callback = callback
            // Picasso cancels an earlier request into the same target, so only the latest load
            // ends here.
            creator.into(this)
        }

        // Picasso gives the placeholder to onPrepareLoad; the shown image keeps its own.
        override fun setPlaceholder(resId: Int) {}

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            onBitmapReady.dispatch(bitmap)
            callback?.onSuccess()
        }

        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
            // The null tells listeners that the load failed.
            onBitmapReady.dispatch(null)
            callback?.onError(e)
        }
    }

    init {
        // List item events load into the same single target, so a later item replaces an earlier
        // one.
        itemEvents.add(createListener { e: ThumbnailEvent? ->
            val event = checkNotNull(e)
            loadThumbnail(event.index, event.viewItem, target)
        })
    }

    fun setSize(size: Vector2) = setThumbnailSize(size)

    /**
     * The one item is loaded at index 0.
     */
    fun load(item: LandscapeViewItem) = loadThumbnail(0, item, target)

    fun dispose() {
        // Listeners go first, so a load that ends later reaches nobody.
        onBitmapReady.removeAll()
        dispose(false)
    }
}
