package yo.radar.model

import common.radar.map.tile.TileOverlayController
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObservableValue
import yo.app.R
import yo.lib.mp.model.location.Location
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.WeatherCellsBar

/**
 * The radar screen's state: the location, the overlay controller, and the controls bound to it.
 * It is ready once the controls have come into view.
 */
class RadarModel {
    @JvmField
    var location: Location? = null

    @JvmField
    var weatherCellsBar: WeatherCellsBar? = null

    @JvmField
    var tileOverlayController: TileOverlayController? = null

    private val ready = ObservableValue(false)
    private var landscape = false
    private var boundController: TileOverlayController? = null
    private var playButtons: List<RadarPlayButton> = emptyList()

    /**
     * Tile state changes and frame changes both redraw the cells.
     */
    private val onTilesChange = EventListener<Any> { updateCells() }

    private val onPlayClick = EventListener<Boolean> { play ->
        val controller = tileOverlayController
        if (controller != null) {
            if (play) controller.play() else controller.pause()
            // Buttons are set to Pause only when the controller is playing after the call.
            if (controller.isPlaying) playButtons.forEach { it.setActionState(1) }
        }
    }

    fun getReady(): ObservableValue<Boolean> = ready

    fun setLandscape(landscape: Boolean) {
        this.landscape = landscape
    }

    /**
     * Binds the timeline's cells to the controller's frames, and the play buttons of the screen
     * the bar is on (the top one, the control bar's own) to its playback.
     */
    fun attachWeatherCellsBar(bar: WeatherCellsBar) {
        // Unbinding first takes the listeners off any earlier controller and buttons, so a second
        // attach does not add them twice.
        unbind()
        // Without a controller nothing is bound and the new bar is not kept.
        val controller = tileOverlayController ?: return
        weatherCellsBar = bar
        // The bound controller is kept apart from tileOverlayController, so unbind() removes the
        // listeners from the controller they were added to, even after the field changes.
        boundController = controller
        controller.onTileStateChange.add(onTilesChange)
        controller.onFrameChanged.add(onTilesChange)
        val root = bar.rootView
        // Either button may be missing from the layout, so only those found are bound.
        playButtons = listOfNotNull(
            root.findViewById(R.id.top_button),
            root.findViewById<RadarTimeControlBar>(R.id.control_bar)?.getPlayButton()
        )
        playButtons.forEach { it.onPlayClick.add(onPlayClick) }
        updateCells()
    }

    fun onControlsShown() {
        ready.setValue(true)
    }

    fun dispose() {
        unbind()
        ready.removeAll()
        location = null
        tileOverlayController = null
    }

    private fun unbind() {
        boundController?.onTileStateChange?.remove(onTilesChange)
        boundController?.onFrameChanged?.remove(onTilesChange)
        boundController = null
        playButtons.forEach { it.onPlayClick.remove(onPlayClick) }
        playButtons = emptyList()
    }

    private fun updateCells() {
        val controller = boundController ?: return
        val frames = controller.frames
        // The selected index is -1 when the selected frame is not among the frames.
        weatherCellsBar?.setCells(frames.map { controller.getFrameState(it) }, frames.indexOf(controller.selectedFrame))
    }
}
