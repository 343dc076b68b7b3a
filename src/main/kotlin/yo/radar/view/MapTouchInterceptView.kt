package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import rs.lib.mp.event.Signal

/**
 * Holds the map. A touch whose DOWN touchInterceptor takes (returns true) does not reach the map:
 * it ends in onInterceptedTouch, with its UP.
 */
class MapTouchInterceptView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    @JvmField
    var touchInterceptor: ((MotionEvent) -> Boolean)? = null

    @JvmField
    val onInterceptedTouch = Signal<MotionEvent>()

    private var intercepting = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // The choice is made only on DOWN and kept for the rest of the gesture.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) intercepting = touchInterceptor?.invoke(event) == true
        // Returning true keeps the gesture from the map and sends its events to onTouchEvent.
        return intercepting
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!intercepting) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                intercepting = false
                onInterceptedTouch.dispatch(event)
            }
            // A cancelled gesture ends without dispatching.
            MotionEvent.ACTION_CANCEL -> intercepting = false
        }
        // The event is consumed, so the later events of the gesture keep coming here.
        return true
    }
}
