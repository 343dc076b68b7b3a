/*
 * Lays out three buttons in a row. Back and Next dispatch the step signals. Play dispatches
 * onPlayClick with true while the action state is 0 and with false otherwise. A click does not
 * change the state itself: a listener must call setActionState, as RadarModel does with 1 once
 * playback is running.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localizer

/** Step back, play or pause, step forward. Action state 0 shows Play, 1 (playing) Pause. */
class RadarPlayButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    @JvmField
    val stepBackward = Signal<Event>()

    @JvmField
    val stepForward = Signal<Event>()

    /** Play (true) or pause (false) was clicked. */
    @JvmField
    val onPlayClick = Signal<Boolean>()

    private var actionState = 0
    private val back = button("Back") { stepBackward.dispatch(Event("stepBackward")) }
    private val play = button("Play") { onPlayClick.dispatch(actionState == 0) }
    private val next = button("Next") { stepForward.dispatch(Event("stepForward")) }

    init {
        orientation = HORIZONTAL
        setActionState(0)
    }

    /**
     * 0 shows Play, and any other value shows Pause, each with its own background color.
     */
    fun setActionState(state: Int) {
        actionState = state
        play.text = Localizer.get(if (state == 0) "Play" else "Pause")
        play.setBackgroundColor(if (state == 0) Color.rgb(0x1E, 0x88, 0xE5) else Color.rgb(0xF5, 0x7C, 0x00))
    }

    /**
     * Buttons are added in the order they are created, so Back, Play and Next appear in that
     * order. The margin value is in pixels.
     */
    private fun button(text: String, onClick: () -> Unit): Button = Button(context).also {
        it.text = Localizer.get(text)
        it.setTextColor(Color.WHITE)
        it.setBackgroundColor(Color.rgb(0x54, 0x6E, 0x7A))
        it.setOnClickListener { onClick() }
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { p -> p.marginEnd = 4 })
    }
}
