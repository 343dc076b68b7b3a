package app.core.model.data.server

import rs.lib.mp.collection.KeyValueMap

/**
 * What every weather server request carries: the server address, the parameters each request
 * adds and the protocol version (0 sends none).
 */
object RequestDefaults {
    @JvmField
    var defaultParams = KeyValueMap<String, String?>()

    @JvmField
    var version = 0

    object ApiEndpoints {
        /**
         * The weather server, one setting: its address and, after a "?", the parameters that end
         * every request URL. Tests and runs point it at the stand-in server.
         */
        @JvmField
        var weatherServer = "http://weather.example/api/weather"

        @JvmStatic
        fun getServerUrl(): String = weatherServer.substringBefore('?')

        @JvmStatic
        fun getUrlSuffix(): String = weatherServer.substringAfter('?', "").let { if (it.isEmpty()) "" else "&$it" }
    }
}
