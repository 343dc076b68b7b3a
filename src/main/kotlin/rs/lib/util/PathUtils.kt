/*
 * Normalizes slash-separated paths as plain text, without looking at any file system.
 */
package rs.lib.util

object PathUtils {
    /** Drops empty and "." segments and resolves "..", e.g. "a//b/./c/../d" gives "a/b/d". */
    @JvmStatic
    fun normalizePath(path: String): String {
        val segments = ArrayList<String>()
        for (s in path.split('/')) {
            when {
                s.isEmpty() || s == "." -> Unit
                // A leading or stacked ".." is kept, since there is nothing to drop: "../a/../.."
                // gives "../..".
                s == ".." && segments.isNotEmpty() && segments.last() != ".." -> segments.removeAt(segments.size - 1)
                else -> segments.add(s)
            }
        }
        return (if (path.startsWith("/")) "/" else "") + segments.joinToString("/")
    }
}
