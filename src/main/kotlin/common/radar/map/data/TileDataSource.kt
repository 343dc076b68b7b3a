/*
 * Fetches capabilities and tile images over HTTP for TileRepository, which keeps the images in
 * memory. A supplier, once set, takes the place of the capabilities request, while tiles always
 * come from the server. RadarConfig's network and provider ids are read on each capabilities call,
 * so RadarConfig.init must run first for them to be sent.
 */
package common.radar.map.data

import common.radar.map.config.RadarConfig
import common.radar.map.tile.LocationCategory
import common.radar.map.tile.Tile
import rs.weather.radar.foreca.model.CapabilitiesData
import yo.lib.utils.GsonUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The radar server at baseUrl: GET baseUrl/capabilities?category=..&api=..[&network=..][&provider=..]
 * gives the frames, GET baseUrl/tiles/frame/zoom/x/y.png a tile's image. Both block the calling
 * thread; a failed request or a status other than 200 throws IOException.
 */
class TileDataSource(private val baseUrl: String) {
    /**
     * Null until set; once set, loadCapabilities asks it instead of the server.
     */
    private var capabilitiesSupplier: (() -> CapabilitiesData?)? = null

    /** Capabilities from elsewhere than the server. */
    fun setCapabilitiesSupplier(supplier: () -> CapabilitiesData?) {
        capabilitiesSupplier = supplier
    }

    fun loadCapabilities(category: LocationCategory, api: Int): CapabilitiesData {
        // A supplier answering null throws rather than falling back to the network.
        capabilitiesSupplier?.let { return it() ?: throw IOException("No capabilities") }
        val url = StringBuilder("$baseUrl/capabilities?category=${category.id}&api=$api")
        // A null id leaves its parameter out; ids are URL-encoded, so networkId "a b" adds
        // &network=a+b.
        RadarConfig.networkId?.let { url.append("&network=").append(URLEncoder.encode(it, "UTF-8")) }
        RadarConfig.contentProviderId?.let { url.append("&provider=").append(URLEncoder.encode(it, "UTF-8")) }
        // A null parse result becomes an IOException, so callers get capabilities or an exception.
        return GsonUtils.fromJson(get(url.toString()).decodeToString(), CapabilitiesData::class.java)
            ?: throw IOException("Empty capabilities")
    }

    /**
     * The key is frame/zoom/x/y, so frame f1 at zoom 3, x 2, y 5 fetches
     * baseUrl/tiles/f1/3/2/5.png.
     */
    fun loadTile(tile: Tile): ByteArray = get("$baseUrl/tiles/${tile.key}.png")

    private fun get(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            val code = connection.responseCode
            // Any status but 200, including other 2xx codes, throws before the body is read.
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code, url=$url")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and failure alike, so the connection is released either way.
            connection.disconnect()
        }
    }
}
