/*
 * Loads landscape thumbnails into views through Picasso, and builds a thumbnail from the landscape
 * archive when a content or local image fails to load. loadThumbnail picks the path. Content and
 * local items go through loadItemThumbnail, while remote items go through loadFromUrl, whose
 * callback feeds scheduleNotify to post at most one changeEvent per url. Archive results come back
 * as itemEvents that carry the item index. Requested urls are kept in pendingUrls so that
 * cancelRequests, dispose and the shared dispose timer can cancel or invalidate them.
 * setThumbnailSize must be called before any load, because the size is lateinit.
 */
package yo.host.ui.landscape.thumbnail

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlin.math.roundToInt
import lib.landscape.thumbnail.ThumbnailCreateTask
import rs.lib.mp.Features
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.createListener
import rs.lib.mp.network.NetworkMonitor
import rs.lib.mp.thread.ThreadChecker
import rs.lib.mp.time.Timer
import app.core.AppHost
import app.core.Log
import app.render.Vector2
import core.android.task.ListProcessor
import yo.app.R
import yo.host.image.AppPicassoProvider
import yo.host.ui.landscape.model.LandscapeViewItem
import yo.host.ui.landscape.thumbnail.listener.ThumbnailLoadListener
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.skyeraser.core.SkyEraserCore

@Suppress("PropertyName")
abstract class LandscapeThumbnailLoader(context:Context) {
    /**
     * Success and error both go to scheduleNotify, so a failed download still triggers one view
     * refresh for its url.
     */
    private inner class DownloadCallback(private val url: String) : Callback {
        override fun onSuccess() {
            scheduleNotify(url)
        }

        override fun onError(e: Exception) {
            Log.error("LandscapeThumbnailLoader", "download: onError $url")
            scheduleNotify(url)
        }
    }

    /**
     * Dispatched when an archive-built thumbnail file is ready; index is the position passed to
     * loadThumbnail.
     */
    class ThumbnailEvent(var index: Int, var viewItem: LandscapeViewItem) : Event(Event.newType())

    /**
     * Is used to notify view about thumbnail load
     */
    val itemEvents = Signal<ThumbnailEvent>()

    var placeholderResId: Int = R.drawable.landscape_thumb_placeholder

    /**
     * Urls requested from picasso, they are invalidated when the cache is cleared
     */
    private val pendingUrls = ArrayList<String>()
    /**
     * Holds one running archive task per thumbnail url; the entry is removed on the task's finish
     * signal, and until then a repeat request for the url is ignored.
     */
    private val tasksByUrl = ConcurrentHashMap<String, ThumbnailCreateTask>()

    /**
     * Is used to notify view about requested urls load
     */
    val changeEvent = Signal<Any>()
    private val skyEraser = SkyEraserCore(context)
    /**
     * Holds urls that have already posted a notification; it is never cleared, so each url
     * notifies at most once for the lifetime of this loader.
     */
    private val requestedUrls = HashSet<String>()
    /**
     * A later load of the same url replaces the stored callback.
     */
    private val loadCallbacks = HashMap<String, DownloadCallback>()
    /**
     * A single shared Runnable, so every post dispatches the same null-payload change event.
     */
    private val notifyRunnable = Runnable {
        changeEvent.dispatch(null)
    }

    private val handler: Handler = AppHost.instance.mainHandler

    /**
     * Does image transform such as round corners.
     */
    var transformEnabled = true
    private lateinit var myThumbnailSize: Vector2

    /**
     * Item rounded corners
     */
    private val roundTransform: RoundedCornersTransformation
    private var disposed = false

    val picasso: Picasso
        get() = AppPicassoProvider.get()

    init {
        // The timer lives in the companion and is shared by all loaders, so a new loader stops a
        // pending cache clear started by an earlier one.
        val timer = disposeTimer
        if (timer != null) {
            Log.info("LandscapeThumbnailLoader", "init: removing dispose timer")
            timer.stop()
            timer.onTick.removeAll()
            disposeTimer = null
        }

        val radius = context.resources.getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        // Margin 0 with all corners rounded by the dimension radius.
        roundTransform = RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL)
    }

    private fun loadFromUrl(url: String, listener: ThumbnailLoadListener) {
        val callback = DownloadCallback(url)
        loadCallbacks[url] = callback
        listener.onLoadStart()
        // The url is used as the tag so that cancelRequests can cancel it with cancelTag(url).
        var creator = picasso.load(url).tag(url).centerCrop()
        // Sizes are rounded, for example 120.6 x 80.4 becomes 121 x 80.
        creator = creator.resize(myThumbnailSize.x.roundToInt(), myThumbnailSize.y.roundToInt())
        if(transformEnabled) {
            creator = creator.transform(roundTransform)
        }
        creator = creator.placeholder(placeholderResId)
        listener.load(creator, callback)
    }

    protected fun loadThumbnail(index: Int, item: LandscapeViewItem, listener: ThumbnailLoadListener) {
        ThreadChecker.assertMainThread()
        val url = item.thumbnailUrl
        if (url == null) {
            return
        }
        // Duplicates are skipped so that each url is cancelled and invalidated once.
        if (!pendingUrls.contains(url)) {
            pendingUrls += url
        }
        // Content-url and local landscapes load their thumbnail directly, and fall back to the
        // archive on error.
        if (LandscapeInfo.isContentUrl(item.landscapeId)) {
            loadItemThumbnail(index, item, listener)
            return
        }
        val info = item.landscapeInfo
        if (info != null && LandscapeInfo.isLocal(checkNotNull(info.id))) {
            loadItemThumbnail(index, item, listener)
            return
        }

        // Offline remote items return without any placeholder, request or notification.
        if (!NetworkMonitor.isConnected() && LandscapeInfo.isRemote(item.landscapeId)) {
            return
        }
        loadFromUrl(url, listener)
    }

    private fun loadItemThumbnail(index:Int, viewItem:LandscapeViewItem, listener:ThumbnailLoadListener) {
        listener.setPlaceholder(placeholderResId)
        // Success does nothing here, so these items never raise changeEvent.
        val callback: Callback = object:Callback {
            override fun onSuccess() {
            }

            override fun onError(e: Exception) {
                // the thumbnail could not be loaded, so it is created from the landscape archive
                createThumbnailFromArchive(index, viewItem)
            }
        }

        var creator = picasso.load(viewItem.thumbnailUrl).centerCrop()
        creator = creator.resize(myThumbnailSize.x.roundToInt(), myThumbnailSize.y.roundToInt())
        if(transformEnabled) {
            creator = creator.transform(roundTransform)
        }
        creator = creator.placeholder(placeholderResId)
        listener.load(creator, callback)
    }

    /**
     * Only affects requests tagged with a url, which are the ones made through loadFromUrl.
     */
    fun cancelRequests() {
        for(url in pendingUrls) {
            picasso.cancelTag(url)
        }
    }

    /**
     * It will create thumbnail asynchronously.
     */
    protected fun createThumbnailFromArchive(index: Int, viewItem: LandscapeViewItem) {
        Log.info("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: ${viewItem.landscapeId}")
        ThreadChecker.assertMainThread()
        val info = checkNotNull(viewItem.landscapeInfo)
        val url = viewItem.thumbnailUrl
        // A task for this url is already running.
        if (tasksByUrl.containsKey(url)) {
            return
        }
        val task = ThumbnailCreateTask()
        task.setLandscapeInfo(info)
        task.onFinishSignal.add(createListener {
            tasksByUrl.remove(url)
        })

        task.onThumbnailReady.add(createListener { thumbnailFile: File? ->
            Log.info("LandscapeThumbnailLoader", "onThumbFileReady: $thumbnailFile")
            // Results that arrive after dispose, or with no file, are dropped.
            if (disposed || thumbnailFile == null) {
                return@createListener
            }
            // The file url is recorded so that a later cache clear invalidates the generated
            // thumbnail too.
            pendingUrls.add("file://" + thumbnailFile.absolutePath)
            itemEvents.dispatch(ThumbnailEvent(index, viewItem))
        })

        task.setStorage(skyEraser.getStorage())
        tasksByUrl[checkNotNull(url)] = task
        // A local path takes priority; otherwise the landscape's own uri is used.
        val thumbUri = if(info.localPath != null) {
            Uri.parse("file://" + info.localPath)
        }
        else info.getUri()
        // Arguments are passed as strings: source uri, width and height, rounded as in
        // loadFromUrl.
        task.execute(thumbUri.toString(), myThumbnailSize.x.roundToInt().toString(), myThumbnailSize.y.roundToInt().toString())
    }

    /**
     * Called when picasso finished a url request, successfully or not.
     */
    private fun scheduleNotify(url: String) {
        if (disposed) {
            return
        }
        // The url has already been counted.
        if (requestedUrls.contains(url)) {
            return
        }
        requestedUrls += url
        // Each distinct url posts a notification when it finishes; a url already counted is
        // ignored.
        handler.post(notifyRunnable)
    }

    fun setThumbnailSize(thumbnailSize: Vector2) {
        this.myThumbnailSize = thumbnailSize
    }

    /**
     * Marks the loader disposed first, so late task results and callbacks are ignored, then drops
     * all listeners and cancels tagged requests.
     */
    fun dispose(clearCache:Boolean) {
        ThreadChecker.assertMainThread()
        disposed = true
        itemEvents.removeAll()
        changeEvent.removeAll()
        cancelRequests()
        if(clearCache) {
            // With clearCache set, invalidation runs now instead of waiting for a dispose timer.
            clearCacheItems(picasso, pendingUrls)
        }
    }

    /**
     * Will schedule cache clear after dispose timeout.
     * A loader created before the timer fires cancels it.
     */
    fun startDisposeTimer() {
        Log.info("LandscapeThumbnailLoader", "startDisposeTimer: ...")
        ThreadChecker.assertMainThread()
        // In debug this is 10 * 1000 = 10000 ms, and otherwise 10 * 60000 = 600000 ms.
        val timerLength = 10 * (if(Features.isDebug) 1000 else 1000 * 60) // 10 seconds or minutes
        val timer = Timer(timerLength.toLong(), 1)
        // The listener keeps a reference to this loader's pendingUrls list, so urls added after
        // this call are also invalidated when it fires.
        val listener = ThumbnailDisposeListener(picasso, pendingUrls)
        timer.onTick.add(listener)
        timer.start()
        // Overwrites any earlier timer reference without stopping that timer.
        disposeTimer = timer
    }

    companion object {
        private var disposeTimer: Timer? = null

        /**
         * Will invalidate thumb loading urls in picasso.
         * A pending dispose timer is stopped, as its clearing is done now.
         */
        private fun clearCacheItems(picasso:Picasso, items:List<String>) {
            Log.info("LandscapeThumbnailLoader", "clearCache: items ${items.size}")
            // Clearing the reference stops a new loader's init from touching a timer that has
            // already fired.
            disposeTimer?.stop()
            disposeTimer = null
            if (items.isNotEmpty()) {
                // Each url in the list is handed to InvalidateUrisTask through ListProcessor.
                ListProcessor.forEach(items, InvalidateUrisTask(items, picasso))
            }
            Log.info("LandscapeThumbnailLoader", "clearCache: finished")
        }

    }

    /**
     * Fired on the dispose timer's tick, and clears the url list captured when the timer started.
     */
    protected class ThumbnailDisposeListener(private val myPicasso: Picasso, private val myItems:List<String>) : EventListener<Event> {
        override fun onEvent(event: Event) {
            clearCacheItems(myPicasso, myItems)
        }
    }

    class InvalidateUrisTask(private val list:List<String>, private val picasso: Picasso) : ListProcessor.ItemTask<String>() {
        override fun run() {
            // Invalidates Picasso's cached image for the current url, so the next load fetches it
            // again.
            picasso.invalidate(Uri.parse(getItem()))
        }
    }
}
