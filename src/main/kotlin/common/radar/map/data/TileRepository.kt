package common.radar.map.data

import common.radar.map.tile.LocationCategory
import common.radar.map.tile.Tile
import rs.weather.radar.foreca.model.CapabilitiesData

/** The radar data, with the tile images kept in memory once they came. Any thread may call it. */
class TileRepository(private val dataSource: TileDataSource) {
    private val tiles = HashMap<String, ByteArray>()

    fun loadCapabilities(category: LocationCategory, api: Int): CapabilitiesData =
        dataSource.loadCapabilities(category, api)

    fun loadTile(tile: Tile): ByteArray {
        // The lock covers only map access and never the download. Two threads can fetch one tile
        // at once; the later result replaces the earlier.
        synchronized(tiles) { tiles[tile.key] }?.let { return it }
        val data = dataSource.loadTile(tile)
        synchronized(tiles) { tiles[tile.key] = data }
        return data
    }

    fun clear() {
        synchronized(tiles) { tiles.clear() }
    }
}
