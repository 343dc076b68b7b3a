/*
 * Keeps the frames' items, their labels and the seek bar in step. setValues stores the items and
 * rebuilds one label per item, and the seek bar's progress is read as an index into those items.
 * Each progress change, whether from setProgress, a drag or handleTouch, rewrites the bar's
 * content description to the selected frame's local time and is passed to the one listener. setMax
 * is separate from setValues, so a step finds its item only while max stays below the item count.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import rs.lib.mp.time.TimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The radar timeline: the frames' cells, a seek bar with one step per frame and the frames' labels
 * under it. Touches elsewhere on the screen can drive it too: startTracking, handleTouch for each
 * event (the bar follows its raw x), stopTracking; these report as the user's changes.
 */
class TimeLineSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface ProgressChangeListener {
        fun onStartTrackingTouch(seekBar: SeekBar)
        fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
        fun onStopTrackingTouch(seekBar: SeekBar)
    }

    /** The seek bar and, under it, the labels, each centred at its item's place along the bar. */
    class SeekBarWithLabel(context: Context) : LinearLayout(context) {
        val seekBar = SeekBar(context)

        internal val labels = object : FrameLayout(context) {
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                // The labels row and the seek bar both fill this view's width, so the bar's
                // paddings mark where its track runs. With width 400 and paddings of 20, the track
                // is 360; an item at 0.5 with a label 40 wide lands at x = 20 + 180 - 20 = 180,
                // centred on 200.
                val track = width - seekBar.paddingLeft - seekBar.paddingRight
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    // The tag is the item setValues put on each label; a child without one would
                    // fail this cast.
                    val item = child.tag as TimeLineItem
                    val x = Math.round(seekBar.paddingLeft + item.position * track - child.measuredWidth / 2f)
                        .coerceIn(0, Math.max(0, width - child.measuredWidth))
                    child.layout(x, 0, x + child.measuredWidth, child.measuredHeight)
                }
            }
        }

        init {
            orientation = VERTICAL
            addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(labels, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        fun getProgress(): Int = seekBar.progress
    }

    private val cellsBar = WeatherCellsBar(context)
    private val seekBarWithLabel = SeekBarWithLabel(context)
    private val seekBar = seekBarWithLabel.seekBar
    private var items: List<TimeLineItem> = emptyList()
    private var listener: ProgressChangeListener? = null
    private var tracking = false
    private var timeZone = Float.NaN

    init {
        orientation = VERTICAL
        addView(cellsBar, LayoutParams(LayoutParams.MATCH_PARENT, Math.round(6 * resources.displayMetrics.density)))
        addView(seekBarWithLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                describe()
                // handleTouch sets the progress from code, which SeekBar reports as not from the
                // user; while tracking, the listener still sees the change as the user's.
                listener?.onProgressChanged(seekBar, progress, fromUser || tracking)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listener?.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener?.onStopTrackingTouch(seekBar)
            }
        })
    }

    fun setMax(max: Int) {
        seekBar.max = max
    }

    fun setProgress(progress: Int) {
        seekBar.progress = progress
    }

    fun setValues(values: List<TimeLineItem>) {
        items = values
        seekBarWithLabel.labels.removeAllViews()
        for (item in values) {
            seekBarWithLabel.labels.addView(TextView(context).also {
                it.text = item.label
                it.tag = item
                it.textSize = 12f
                it.setTextColor(if (item.live) Color.rgb(0xC6, 0x28, 0x28) else Color.DKGRAY)
            }, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        // The progress stays as it was, so no change event fires, and only this call brings the
        // description in line with the new items.
        describe()
    }

    fun setProgressChangeListener(listener: ProgressChangeListener) {
        this.listener = listener
    }

    /** The location's UTC offset (hours): the seek bar tells the selected time in it. */
    fun setTimeZone(timeZone: Float) {
        this.timeZone = timeZone
        describe()
    }

    fun getWeatherCellsBar(): WeatherCellsBar = cellsBar

    fun getSeekBarWithLabel(): SeekBarWithLabel = seekBarWithLabel

    fun startTracking() {
        tracking = true
        listener?.onStartTrackingTouch(seekBar)
    }

    fun handleTouch(event: MotionEvent) {
        val location = IntArray(2)
        // rawX is a screen coordinate, so it is measured against the bar's place on the screen.
        // With the bar at screen x 100, a left padding of 20, a track of 360 and max 10, rawX 290
        // gives (290 - 100 - 20) / 360 ≈ 0.47, so progress is round(4.7) = 5. Touches past either
        // end clamp to 0 or max.
        seekBar.getLocationOnScreen(location)
        val track = seekBar.width - seekBar.paddingLeft - seekBar.paddingRight
        // Before layout, or when the paddings fill the width, there is no track to divide by, so
        // the touch is ignored.
        if (track <= 0) return
        val fraction = ((event.rawX - location[0] - seekBar.paddingLeft) / track).coerceIn(0f, 1f)
        seekBar.progress = Math.round(fraction * seekBar.max)
    }

    fun stopTracking() {
        tracking = false
        listener?.onStopTrackingTouch(seekBar)
    }

    private fun describe() {
        // With no item at this progress (no values yet, or progress beyond them), the description
        // is left as it was.
        val item = items.getOrNull(seekBar.progress) ?: return
        seekBar.contentDescription = formatTime(TimeUtils.toLocalTime(item.time, timeZone))
    }

    companion object {
        /** "HH:mm" of a local time (the local clock's reading as UTC milliseconds). */
        @JvmStatic
        fun formatTime(localTime: Long): String =
            SimpleDateFormat("HH:mm", Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(Date(localTime))
    }
}
