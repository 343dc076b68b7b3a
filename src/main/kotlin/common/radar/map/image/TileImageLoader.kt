/*
 * Each request runs blocking repository calls on a pool thread, catches any exception, and posts
 * the result or the error to the main thread's controller. load and its callback both touch
 * requestCount, so load must be called on the main thread.
 */
package common.radar.map.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import common.radar.map.data.TileRepository
import common.radar.map.tile.LocationCategory
import common.radar.map.tile.Tile
import rs.lib.mp.Threads
import rs.weather.radar.foreca.model.CapabilitiesData
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Loads the radar data on worker threads and answers on the main thread: the capabilities, and
 * tile images decoded to bitmaps (made half transparent when applyTransparency is set).
 */
class TileImageLoader(val repository: TileRepository, private val applyTransparency: Boolean) {
    /**
     * Daemon threads keep the process from waiting on them; at most four requests run at once, the
     * rest queue.
     */
    private val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "TileImageLoader").also { it.isDaemon = true } }
    private val main = Threads.getMainController()

    /** Tile requests not answered yet. */
    var requestCount = 0
        private set

    /**
     * The repository returns data or throws, so the callback gets one of data and error, not both.
     */
    fun loadCapabilities(category: LocationCategory, api: Int, callback: (CapabilitiesData?, Exception?) -> Unit) {
        executor.execute {
            var data: CapabilitiesData? = null
            var error: Exception? = null
            try {
                data = repository.loadCapabilities(category, api)
            } catch (e: Exception) {
                error = e
            }
            main.post { callback(data, error) }
        }
    }

    fun load(tile: Tile, callback: (Bitmap?, Exception?) -> Unit) {
        // This count is not synchronized, so it stays right only while this increment and the
        // posted decrement both run on the main thread.
        requestCount++
        executor.execute {
            var bitmap: Bitmap? = null
            var error: Exception? = null
            try {
                val data = repository.loadTile(tile)
                // decodeByteArray returns null for bytes it can't decode; throwing turns that into
                // an error for the callback.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw IOException("Not an image, tile=$tile")
                if (applyTransparency) bitmap = halfTransparent(bitmap)
            } catch (e: Exception) {
                error = e
            }
            // The decrement and the callback share one post, so the count drops just as the answer
            // arrives.
            main.post {
                requestCount--
                callback(bitmap, error)
            }
        }
    }

    fun dispose() {
        // Interrupts running jobs and drops queued ones, whose callbacks are then never posted.
        executor.shutdownNow()
    }

    private fun halfTransparent(source: Bitmap): Bitmap {
        // The copy is ARGB_8888 whatever the source's config; drawing with alpha 128 scales each
        // pixel's alpha by about half, so an opaque pixel ends near 128.
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(source, 0f, 0f, Paint().also { it.alpha = 128 })
        return result
    }
}
