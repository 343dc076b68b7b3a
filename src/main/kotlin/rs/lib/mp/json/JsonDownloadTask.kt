package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localizer
import rs.lib.mp.task.LoadTask
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Gets JSON with an HTTP GET on a thread of its own and parses it; the task finishes on its own
 * thread. A failed request, an HTTP status other than 200 or an answer that is not JSON ends it
 * with an RsError.
 */
open class JsonDownloadTask(val url: String) : LoadTask() {
    var json: JsonElement? = null
        private set

    /** The user asked for this download. */
    var isManual = false

    override fun doStart() {
        // The blocking request runs on a thread of its own, never on the task's thread.
        Thread({
            var result: JsonElement? = null
            var error: RsError? = null
            try {
                result = JsonUtil.parse(download())
            } catch (e: RsError) {
                error = e
            } catch (e: IOException) {
                error = RsError("error", Localizer.get("Network error"), "$e, url=$url")
            } catch (e: SerializationException) {
                error = RsError("error", Localizer.get("Error"), "Not JSON, url=$url, ${e.message}")
            }
            // Copied into vals so the posted block sees fixed values.
            val json = result
            val failure = error
            threadController.post {
                // A task finished or cancelled during the download ignores the result.
                if (!isFinished) {
                    // With no failure the parse succeeded, so json is set.
                    if (failure != null) errorFinish(failure) else onJsonReady(json!!)
                }
            }
        }, "JsonDownloadTask").start()
    }

    protected fun onJsonReady(json: JsonElement) {
        this.json = json
        doJsonComplete()
    }

    /** Runs with the parsed json; subclasses check it here. Finishes the task. */
    protected open fun doJsonComplete() {
        done()
    }

    private fun download(): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the request; an IOException from it ends as a network
            // error.
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw RsError("error", Localizer.get("Server error"), "HTTP $code, url=$url")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Disconnects on every path, status errors included.
            connection.disconnect()
        }
    }
}
