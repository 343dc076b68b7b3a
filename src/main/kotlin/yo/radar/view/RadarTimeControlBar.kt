/*
 * Puts a play button and the timeline in one vertically centred row; the button starts hidden and
 * only setPlayVisible shows it. Callers wire both children through the getters.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

/** The timeline, with a play button of its own before it (hidden unless asked for). */
class RadarTimeControlBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val playButton = RadarPlayButton(context)
    private val timeLineSeekBar = TimeLineSeekBar(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        playButton.visibility = GONE
        addView(playButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Zero width with weight 1 gives the timeline all the width the button leaves, which is
        // the whole row while the button is GONE.
        addView(timeLineSeekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun getTimeLineSeekBar(): TimeLineSeekBar = timeLineSeekBar

    fun getPlayButton(): RadarPlayButton = playButton

    fun setPlayVisible(visible: Boolean) {
        playButton.visibility = if (visible) VISIBLE else GONE
    }
}
