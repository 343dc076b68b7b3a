package yo.lib.utils

import com.google.gson.Gson

object GsonUtils {
    /**
     * Gson instances can be shared across threads, so one serves every call.
     */
    private val gson = Gson()

    /** Throws Gson's JsonSyntaxException when the text is not JSON of that shape. */
    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}
