package yo.radar.view

/** A label of the timeline: a frame's time (UTC) and its place along the bar (0..1). */
class TimeLineItem(val label: String, val live: Boolean, val time: Long, val position: Float)
