package rs.lib.gl.ui

import app.render.TouchEvent
import lib.base.DeviceProfile
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Timer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Scrolls a row of equal cells across a view by dragging the component it is attached to. scrollX
 * is the row's offset: 0 shows the first cell at the left, and it goes down to the view width less
 * the row width; a drag may go past either end by the side margin. On release it snaps to a cell,
 * or with paging to the page in the direction of the swipe; scrolls to a target are animated. scrollXEvent fires on each change of scrollX and
 * indexChangeEvent when the first cell in view changes.
 */
class SwipeController {
    @JvmField
    val scrollXEvent = Signal<Event>()

    @JvmField
    val indexChangeEvent = Signal<Event>()

    @JvmField
    var snapEnabled = false

    @JvmField
    var pagingEnabled = false

    @JvmField
    var dragEnabled = false

    private var component: UiComponent? = null
    private var sideMargin = 0f
    private var itemCount = 0
    private var cellWidth = 0f
    private var pageCellCount = 1
    private var pageOffset = 0f
    private var viewWidth = 0f
    private var scrollX = 0f
    private var index = 0

    private var touchStartX = Float.NaN
    private var touchStartScrollX = 0f
    private var isDragging = false
    private val dragThreshold = 8 * DeviceProfile.density

    private var targetScrollX = 0f
    private val animationTimer = Timer(16)

    private val motionListener = EventListener<Event> { e -> onTouch(e as TouchEvent) }
    private val animationTick = EventListener<Event> { onAnimationTick() }

    init {
        // Added once for the controller's life; start and stop only switch the timer.
        animationTimer.onTick.add(animationTick)
    }

    fun attach(component: UiComponent) {
        this.component = component
        component.onMotion.add(motionListener)
    }

    fun dispose() {
        stopAnimations()
        component?.onMotion?.remove(motionListener)
        component = null
        animationTimer.dispose()
    }

    fun setSideMargin(value: Int) {
        sideMargin = value.toFloat()
    }

    fun setItemCount(value: Int) {
        itemCount = value
    }

    fun setCellWidth(value: Float) {
        cellWidth = value
    }

    fun setPageCellCount(value: Int) {
        // At least 1, so with cellWidth > 0 the page width in snap is never zero.
        pageCellCount = maxOf(1, value)
    }

    /** Where a page after the first starts: this far right of its first cell's left edge. */
    fun setPageOffset(value: Float) {
        pageOffset = value
    }

    fun setViewWidth(value: Float) {
        viewWidth = value
    }

    fun getScrollX(): Float = scrollX

    /**
     * 0 when the cell is fully in view, -1 when it is (partly) left of the view and 1 when it is
     * right of it.
     */
    fun getScrollForIndex(index: Int): Float {
        val left = scrollX + index * cellWidth
        if (left < 0) return -1f
        if (left + cellWidth > viewWidth) return 1f
        return 0f
    }

    /** Scrolls, animated, by the least that brings the cell fully into view. */
    fun scrollToIndex(index: Int) {
        val left = index * cellWidth
        var target = scrollX
        // A cell to the left lines up its left edge with the view's; a cell to the right lines up
        // its right edge.
        if (scrollX + left < 0) target = -left
        else if (scrollX + left + cellWidth > viewWidth) target = viewWidth - left - cellWidth
        animateTo(target)
    }

    /** Shows the page at once. */
    fun setPage(page: Int) {
        stopAnimations()
        setScroll(pageScrollX(page))
    }

    /** Ends a drag in progress and stops where the animation is. */
    fun stop() {
        touchStartX = Float.NaN
        isDragging = false
        stopAnimations()
    }

    fun stopAnimations() {
        animationTimer.stop()
    }

    /**
     * E.g. view 300 with 5 cells of 100: the minimum is -200; a row narrower than the view stays
     * at 0.
     */
    private fun minScrollX(): Float = minOf(0f, viewWidth - itemCount * cellWidth)

    private fun clamp(x: Float): Float = x.coerceIn(minScrollX(), 0f)

    private fun pageScrollX(page: Int): Float {
        // Page 0 and below always show the start.
        if (page <= 0) return 0f
        // E.g. page 2, 3 cells of 100, offset 20: -600 + 20 = -580, then clamped.
        return clamp(-(page * pageCellCount * cellWidth) + pageOffset)
    }

    private fun setScroll(value: Float) {
        // Drags may overshoot by sideMargin, while clamp() keeps animated targets within the row.
        val x = value.coerceIn(minScrollX() - sideMargin, sideMargin)
        if (x == scrollX) return
        scrollX = x
        scrollXEvent.dispatch(null)
        // E.g. scrollX -250 with cells of 100 gives 2. An overshoot past 0, e.g. scrollX 20, gives
        // -1.
        val first = if (cellWidth > 0) floor(-scrollX / cellWidth).toInt() else 0
        if (first != index) {
            index = first
            indexChangeEvent.dispatch(null)
        }
    }

    private fun animateTo(target: Float) {
        targetScrollX = clamp(target)
        // Already there, so no timer is started.
        if (targetScrollX == scrollX) return
        animationTimer.start()
    }

    private fun onAnimationTick() {
        val d = targetScrollX - scrollX
        // Within a pixel it lands exactly and stops, as the 30% steps would never reach the
        // target.
        if (abs(d) < 1) {
            setScroll(targetScrollX)
            animationTimer.stop()
            return
        }
        // Each tick covers 30% of the gap, e.g. 100, then 70, then 49 left.
        setScroll(scrollX + d * 0.3f)
    }

    private fun onTouch(e: TouchEvent) {
        if (!dragEnabled) return
        // A move with no recorded down, e.g. drag enabled mid-touch, starts the gesture at that
        // point.
        if (e.isDownAction || touchStartX.isNaN()) {
            stopAnimations()
            touchStartX = e.x
            touchStartScrollX = scrollX
            isDragging = false
            if (e.isDownAction) return
        }
        val dx = e.x - touchStartX
        // Below the threshold the touch stays a press for the children.
        if (!isDragging && abs(dx) > dragThreshold) {
            isDragging = true
            notifyDragged(e.target)
        }
        if (isDragging) {
            setScroll(touchStartScrollX + dx)
            // Consumed only while dragging, so taps still reach the children.
            e.consumed = true
        }
        if (e.isUpAction) {
            touchStartX = Float.NaN
            // Without snapping, the row stays where it was released.
            if (isDragging && snapEnabled) snap(dx)
            isDragging = false
        }
    }

    /** The touched component and its ancestors up to the attached one lose their press. */
    private fun notifyDragged(target: DisplayObject?) {
        var d = target
        // Stops at the attached component, which is not told itself.
        while (d != null && d !== component) {
            if (d is UiComponent) d.dragged()
            d = d.parent
        }
    }

    private fun snap(dx: Float) {
        // With no cell width there is nothing to snap to, but animateTo still pulls an overshoot
        // back within bounds.
        if (cellWidth <= 0) {
            animateTo(scrollX)
            return
        }
        if (pagingEnabled) {
            val pageWidth = pageCellCount * cellWidth
            // The page the drag began on, then one on in the swipe's direction. E.g. start -300, 3
            // cells of 100, offset 0: page 1, and a left swipe (dx < 0) goes to page 2.
            var page = ((-touchStartScrollX + pageOffset) / pageWidth).roundToInt()
            if (dx < 0) page++ else if (dx > 0) page--
            animateTo(pageScrollX(page))
        } else {
            // The nearest cell edge, e.g. scrollX -160 with cells of 100 snaps to -200.
            animateTo(-(-scrollX / cellWidth).roundToInt() * cellWidth)
        }
    }
}
