package yo.host.ui.landscape.card

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import rs.lib.mp.event.ObservableValue
import yo.app.R
import yo.host.image.AppPicassoProvider
import yo.host.ui.landscape.model.LandscapeViewItem

/** How the card's load ended: the landscape's picture, null when it could not be loaded. */
class CardLoadResult(private val data: Bitmap?) {
    fun getData(): Bitmap? = data
}

/**
 * The card of the landscape screen (kept by the activity): loads the landscape's picture, its
 * thumbnail, or the placeholder for a landscape without one (built in, no art here). The card
 * shows it and a share sends it.
 */
class CardViewModel : ViewModel() {
    private val loadingState = ObservableValue(false)
    private val loadResult = ObservableValue<CardLoadResult?>(null)

    /** Picasso keeps its targets weakly, so the model holds the one of the load. */
    private var target: Target? = null

    fun getLoadingState(): ObservableValue<Boolean> = loadingState

    fun getLoadResult(): ObservableValue<CardLoadResult?> = loadResult

    fun load(item: LandscapeViewItem) {
        val picasso = AppPicassoProvider.get()
        // Only the latest load may finish, so the previous request is cancelled first.
        target?.let { picasso.cancelRequest(it) }
        loadingState.setValue(true)
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) = finish(bitmap)

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) = finish(null)

            // Nothing is shown before the bitmap arrives; loadingState tells that a load runs.
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        this.target = target
        val url = item.thumbnailUrl
        // No thumbnail URL: the placeholder drawable is loaded instead.
        val request = if (url != null) picasso.load(url) else picasso.load(R.drawable.landscape_thumb_placeholder)
        request.into(target)
    }

    private fun finish(bitmap: Bitmap?) {
        // Cleared on finish, so onCleared has nothing to cancel for a load already done.
        target = null
        loadingState.setValue(false)
        // A failed load still publishes a result, with null data, so listeners learn the load
        // ended.
        loadResult.setValue(CardLoadResult(bitmap))
    }

    override fun onCleared() {
        target?.let { AppPicassoProvider.get().cancelRequest(it) }
    }
}
