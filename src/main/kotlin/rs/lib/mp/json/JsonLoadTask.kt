package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement

/**
 * A JsonDownloadTask whose answer may be kept: with cacheNeverExpires it is kept while the app
 * runs, and later tasks for the same URL take it without a request.
 */
open class JsonLoadTask(url: String) : JsonDownloadTask(url) {
    var cacheNeverExpires = false

    override fun doStart() {
        // Only tasks with cacheNeverExpires read the cache; a cached answer finishes at once on
        // the starting thread.
        val cached = if (cacheNeverExpires) synchronized(cache) { cache[url] } else null
        if (cached != null) onJsonReady(cached) else super.doStart()
    }

    override fun doJsonComplete() {
        // Stored before done(), so tasks started after it finishes find it.
        if (cacheNeverExpires) synchronized(cache) { cache[url] = json!! }
        super.doJsonComplete()
    }

    private companion object {
        val cache = HashMap<String, JsonElement>()
    }
}
