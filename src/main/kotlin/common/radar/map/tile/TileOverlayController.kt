package common.radar.map.tile

import common.radar.map.RadarMap
import common.radar.map.geo.LatLng
import common.radar.map.geo.LatLngBounds
import common.radar.map.geo.util.ProjectionUtils
import common.radar.map.image.TileImageLoader
import common.radar.map.log.RadarLog
import common.radar.map.tile.state.TileState
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Timer
import kotlin.math.floor

/**
 * The radar overlay on the map: loads the server's frames, requests the tiles of every frame over
 * the map's visible region (the selected frame's first), shows the selected frame's tiles on the
 * map (and the next frame's in the secondary layer), and moves the selection: play (one frame
 * every PLAY_DELAY_MS up to the newest, then it stops), steps, scrubbing, zoom.
 *
 * reload() dispatches onLoadStart, then either onLoadError, or onLoadFinish, onReady and the
 * selection of the live frame (onFrameIndexChanged, onFrameChanged).
 */
class TileOverlayController(
    private val map: RadarMap,
    private val category: LocationCategory,
    private val api: Int,
    private val imageLoader: TileImageLoader
) {
    class TestOptions {
        /** Logs every tile as it loads or fails. */
        @JvmField
        var enabled = false
    }

    @JvmField
    val testOptions = TestOptions()

    @JvmField
    val onFrameIndexChanged = Signal<Int>()

    @JvmField
    val onFrameChanged = Signal<RadarFrame>()

    @JvmField
    val onPlaybackStopped = Signal<Any>()

    @JvmField
    val onLoadStart = Signal<Any>()

    @JvmField
    val onLoadFinish = Signal<Any>()

    @JvmField
    val onLoadError = Signal<Exception>()

    @JvmField
    val onReady = Signal<Any>()

    /** A tile loaded or failed. */
    @JvmField
    val onTileStateChange = Signal<Tile>()

    var frames: List<RadarFrame> = emptyList()
        private set

    var sourceType = TileSourceType.FORECA
        private set

    var isPlaying = false
        private set

    /**
     * -1 while nothing is selected; otherwise an index into frames.
     */
    private var selectedIndex = -1
    /**
     * Holds tiles of all frames at the current zoom, keyed by Tile.key.
     */
    private val tiles = LinkedHashMap<String, Tile>()
    private var overlayConfig = OverlayConfig(1f)
    /**
     * The secondary layer stays invisible until a config with a positive alpha is set.
     */
    private var secondaryOverlayConfig = OverlayConfig(0f)
    private var onZoomChanged: ((Int) -> Unit)? = null
    /**
     * Each reload increments this; capabilities answers carrying an older id are dropped.
     */
    private var loadId = 0
    private var disposed = false
    private val playTimer = Timer(PLAY_DELAY_MS)

    init {
        playTimer.onTick.add { onPlayTick() }
    }

    val selectedFrame: RadarFrame?
        get() = frames.getOrNull(selectedIndex)

    fun setOverlayConfig(config: OverlayConfig) {
        overlayConfig = config
        showTiles()
    }

    fun setSecondaryOverlayConfig(config: OverlayConfig) {
        secondaryOverlayConfig = config
        showTiles()
    }

    fun setOnZoomChanged(callback: (Int) -> Unit) {
        onZoomChanged = callback
    }

    fun getTileCount(): Int = tiles.size

    fun getRequestCount(): Int = imageLoader.requestCount

    /** Loads the frames again, and then their tiles. */
    fun reload() {
        stopPlayback(false)
        // Incrementing the id first makes any capabilities answer still on its way stale.
        val id = ++loadId
        // Answers for the dropped tiles find no entry under their key and are ignored.
        tiles.clear()
        frames = emptyList()
        selectedIndex = -1
        showTiles()
        onLoadStart.dispatch(null)
        imageLoader.loadCapabilities(category, api) { data, error ->
            if (id != loadId || disposed) return@loadCapabilities
            if (data == null) {
                RadarLog.info(TAG, "capabilities failed: $error")
                onLoadError.dispatch(error)
                return@loadCapabilities
            }
            sourceType = TileSourceType.fromId(data.source)
            // Frames are sorted oldest first, so index order is time order and play moves forward
            // in time.
            frames = data.frames.orEmpty().map { RadarFrame(it.id, it.time, it.live) }.sortedBy { it.time }
            onLoadFinish.dispatch(null)
            onReady.dispatch(null)
            // With no frames nothing is selected and no tiles are requested, but onReady still
            // fires.
            if (frames.isEmpty()) return@loadCapabilities
            val liveIndex = frames.indexOfLast { it.live }
            // The newest live frame is selected, or the newest frame when none is live. Selecting
            // before requestTiles queues that frame's tiles first.
            select(if (liveIndex == -1) frames.size - 1 else liveIndex, true)
            requestTiles()
        }
    }

    fun selectFrame(frame: RadarFrame) {
        val index = frames.indexOf(frame)
        // An unknown or already selected frame changes nothing. Only onFrameChanged is sent, since
        // notifyIndex is false.
        if (index != -1 && index != selectedIndex) select(index, false)
    }

    fun stepForward() {
        // Stepping stops playback and reports it; at either end nothing else happens.
        stopPlayback(true)
        if (selectedIndex < frames.size - 1) select(selectedIndex + 1, true)
    }

    fun stepBackward() {
        stopPlayback(true)
        if (selectedIndex > 0) select(selectedIndex - 1, true)
    }

    /** Plays from the selected frame, or from the first when the newest is selected. */
    fun play() {
        // Play needs at least two frames, and a second call while playing is ignored.
        if (frames.size < 2 || isPlaying) return
        // From the newest frame, play restarts at the oldest and dispatches the index change.
        if (selectedIndex >= frames.size - 1) select(0, true)
        isPlaying = true
        playTimer.start()
    }

    fun pause() = stopPlayback(true)

    fun startScrubbing() {
        stopPlayback(true)
    }

    fun stopScrubbing() {
        RadarLog.debug(TAG, "stopScrubbing: frame=%s", selectedFrame?.id)
    }

    fun stop() = stopPlayback(false)

    /** All tiles of all frames have come. */
    fun isFullyLoaded(): Boolean = tiles.isNotEmpty() && tiles.values.all { it.state == TileState.STATE_LOADED }

    /** The frame's state: loaded when all its tiles are, an error when one failed, else loading. */
    fun getFrameState(frame: RadarFrame): TileState {
        // Frames are matched by identity, so a frame from an earlier reload finds no tiles. A
        // frame with no tiles counts as loading.
        val frameTiles = tiles.values.filter { it.frame === frame }
        return when {
            frameTiles.any { it.state == TileState.STATE_ERROR } -> TileState.STATE_ERROR
            frameTiles.isNotEmpty() && frameTiles.all { it.state == TileState.STATE_LOADED } -> TileState.STATE_LOADED
            else -> TileState.STATE_LOADING
        }
    }

    /** The selected frame's tile at the location, when the location is in the region. */
    fun findTile(location: LatLng, region: LatLngBounds): Tile? {
        val frame = selectedFrame ?: return null
        if (!region.contains(location)) return null
        val zoom = map.zoom
        // Same tile numbers as requestTiles, but unclamped; a tile not requested yet gives null.
        val x = floor(ProjectionUtils.worldX(location.longitude, zoom) / ProjectionUtils.TILE_SIZE).toInt()
        val y = floor(ProjectionUtils.worldY(location.latitude, zoom) / ProjectionUtils.TILE_SIZE).toInt()
        return tiles[Tile.key(frame, zoom, x, y)]
    }

    fun retryTile(tile: Tile) {
        // Only the current tile object in an error state is retried; a tile from an earlier zoom
        // or reload is ignored.
        if (tiles[tile.key] !== tile || tile.state != TileState.STATE_ERROR) return
        RadarLog.info(TAG, "retry $tile")
        load(tile)
        showTiles()
    }

    /** Drops the tiles, kept images too, and requests them again. */
    fun resetTiles() {
        // Kept images are cleared first, so the new requests go to the server.
        imageLoader.repository.clear()
        // Answers to old requests find new tile objects under their keys and are dropped.
        tiles.clear()
        requestTiles()
    }

    fun toggleDebugTiles() {
        map.debugTiles = !map.debugTiles
        // Setting debugTiles does not redraw the map by itself.
        map.invalidate()
    }

    fun zoomIn() = zoomTo(map.zoom + 1)

    fun zoomOut() = zoomTo(map.zoom - 1)

    fun dispose() {
        disposed = true
        // Incrementing loadId makes a pending capabilities answer stale as well.
        loadId++
        playTimer.dispose()
        // This shuts down the loader's workers, so the loader cannot serve another controller.
        imageLoader.dispose()
        tiles.clear()
        map.tileLayers = emptyList()
        for (signal in listOf(onFrameIndexChanged, onFrameChanged, onPlaybackStopped, onLoadStart, onLoadFinish, onLoadError, onReady, onTileStateChange)) {
            signal.removeAll()
        }
    }

    private fun zoomTo(zoom: Int) {
        // A zoom outside 2..10 is clamped, so a step past either limit does nothing.
        val newZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (newZoom == map.zoom) return
        map.moveCamera(map.cameraTarget, newZoom)
        // Tiles belong to one zoom, so all are dropped and requested anew; kept images of other
        // zooms stay in the repository.
        tiles.clear()
        requestTiles()
        onZoomChanged?.invoke(newZoom)
    }

    /**
     * index must be valid, or frames[index] throws.
     */
    private fun select(index: Int, notifyIndex: Boolean) {
        selectedIndex = index
        showTiles()
        if (notifyIndex) onFrameIndexChanged.dispatch(index)
        // onFrameChanged always comes after showTiles, so handlers see the map already updated.
        onFrameChanged.dispatch(frames[index])
    }

    private fun onPlayTick() {
        // Each tick advances one frame, and the tick that reaches the newest also stops play. With
        // 3 frames from the first, the last shows after 1000 ms.
        if (selectedIndex < frames.size - 1) select(selectedIndex + 1, true)
        if (selectedIndex >= frames.size - 1) stopPlayback(true)
    }

    private fun stopPlayback(notify: Boolean) {
        if (!isPlaying) return
        isPlaying = false
        playTimer.stop()
        if (notify) onPlaybackStopped.dispatch(null)
    }

    /** Requests the missing tiles of the visible region, the selected frame's first. */
    private fun requestTiles() {
        // Nothing is requested before the frames arrive or after dispose.
        if (disposed || frames.isEmpty()) return
        val zoom = map.zoom
        val region = map.getVisibleRegion().latLngBounds
        // Tile numbers run from 0 to 2^zoom - 1, for example 0..7 at zoom 3; the region's corners
        // are clamped into that range.
        val last = (1 shl zoom) - 1
        fun tileX(lng: Double) = floor(ProjectionUtils.worldX(lng, zoom) / ProjectionUtils.TILE_SIZE).toInt().coerceIn(0, last)
        fun tileY(lat: Double) = floor(ProjectionUtils.worldY(lat, zoom) / ProjectionUtils.TILE_SIZE).toInt().coerceIn(0, last)
        val selected = selectedFrame
        // The selected frame comes first, so its tiles are queued before the others'.
        for (frame in listOfNotNull(selected) + frames.filter { it !== selected }) {
            for (x in tileX(region.southwest.longitude)..tileX(region.northeast.longitude)) {
                // y runs from the north edge to the south edge, since tile y grows southward.
                for (y in tileY(region.northeast.latitude)..tileY(region.southwest.latitude)) {
                    val key = Tile.key(frame, zoom, x, y)
                    // A tile already present, loaded or not, is never requested twice.
                    if (tiles.containsKey(key)) continue
                    val tile = Tile(frame, zoom, x, y)
                    tiles[key] = tile
                    load(tile)
                }
            }
        }
        showTiles()
    }

    private fun load(tile: Tile) {
        // Set before the request, so the frame counts as loading before any answer comes.
        tile.state = TileState.STATE_LOADING
        imageLoader.load(tile) answer@{ bitmap, error ->
            if (disposed || tiles[tile.key] !== tile) return@answer
            tile.bitmap = bitmap
            // No bitmap means an error; the exception itself is only logged when testOptions is
            // enabled.
            tile.state = if (bitmap != null) TileState.STATE_LOADED else TileState.STATE_ERROR
            if (testOptions.enabled) RadarLog.info(TAG, "$tile ${error ?: ""}")
            showTiles()
            onTileStateChange.dispatch(tile)
        }
    }

    /** The map shows the selected frame's tiles, and the next frame's in the secondary layer. */
    private fun showTiles() {
        val selected = selectedFrame
        val next = frames.getOrNull(selectedIndex + 1)
        // The secondary layer is listed first, so the selected frame draws over the next one. With
        // no next frame that layer is empty.
        map.tileLayers = listOf(
            RadarMap.TileLayer(tiles.values.filter { it.frame === next }, secondaryOverlayConfig.alpha),
            RadarMap.TileLayer(tiles.values.filter { it.frame === selected }, overlayConfig.alpha)
        )
    }

    companion object {
        private const val TAG = "TileOverlayController"
        /**
         * One frame every 500 ms, so 10 frames take 4.5 s from first to last.
         */
        const val PLAY_DELAY_MS = 500L
        const val MIN_ZOOM = 2
        const val MAX_ZOOM = 10
    }
}
