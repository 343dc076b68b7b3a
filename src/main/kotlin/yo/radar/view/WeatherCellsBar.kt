/*
 * setCells stores the frames' states and the selected index and asks for a redraw. onDraw splits
 * the width evenly among the cells and colours each one as loaded, error or any other state.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import common.radar.map.tile.state.TileState

/** A cell for each frame of the timeline, coloured by how far its tiles have loaded. */
class WeatherCellsBar(context: Context) : View(context) {
    private var cells: List<TileState> = emptyList()
    private var selected = -1
    private val paint = Paint()

    fun setCells(cells: List<TileState>, selected: Int) {
        this.cells = cells
        this.selected = selected
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (cells.isEmpty()) return
        val cellWidth = width.toFloat() / cells.size
        for ((i, state) in cells.withIndex()) {
            paint.color = when (state) {
                TileState.STATE_LOADED -> Color.rgb(0x43, 0xA0, 0x47)
                TileState.STATE_ERROR -> Color.rgb(0xE5, 0x39, 0x35)
                else -> Color.rgb(0xBD, 0xBD, 0xBD)
            }
            // The selected cell rises to the full height; the others fill only the lower two
            // thirds.
            val top = if (i == selected) 0f else height / 3f
            // One pixel off each side leaves a 2-pixel gap between neighbouring cells.
            canvas.drawRect(i * cellWidth + 1, top, (i + 1) * cellWidth - 1, height.toFloat(), paint)
        }
    }
}
