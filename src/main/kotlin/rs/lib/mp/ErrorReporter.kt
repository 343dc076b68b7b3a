/*
 * One map, shared by all threads and locked on itself, holds the context; setting a key again
 * replaces its value but keeps its first position.
 */
package rs.lib.mp

import app.core.Log

/**
 * Keeps the context values that go with an error report, and writes reports with them to the log.
 */
class ErrorReporter {

    companion object {
        private val context = LinkedHashMap<String, Any?>()

        @JvmStatic
        fun setString(key: String, value: String?) = put(key, value)

        @JvmStatic
        fun setInt(key: String, value: Int) = put(key, value)

        @JvmStatic
        fun setBoolean(key: String, value: Boolean) = put(key, value)

        @JvmStatic
        fun setDouble(key: String, value: Double) = put(key, value)

        @JvmStatic
        fun setFloat(key: String, value: Float) = put(key, value)

        @JvmStatic
        fun report(t: Throwable) {
            // The entries are joined under the lock, so a report sees one consistent set of
            // key=value pairs.
            val values = synchronized(context) { context.entries.joinToString { "${it.key}=${it.value}" } }
            Log.error("report: $values", t)
        }

        private fun put(key: String, value: Any?) {
            synchronized(context) { context[key] = value }
        }
    }
}
