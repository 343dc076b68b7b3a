package rs.lib.util

class TextUtil {
    companion object {
        /** Text that starts and ends like a JSON object or array. */
        fun looksLikeJson(text: String): Boolean {
            // Surrounding whitespace is ignored, and only the first and last characters count.
            val s = text.trim()
            return s.startsWith("{") && s.endsWith("}") || s.startsWith("[") && s.endsWith("]")
        }
    }
}
