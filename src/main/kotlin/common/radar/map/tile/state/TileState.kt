/*
 * Tiles start at none, then loading, then loaded or error.
 */
package common.radar.map.tile.state

enum class TileState {
    STATE_NONE, STATE_LOADING, STATE_LOADED, STATE_ERROR
}
