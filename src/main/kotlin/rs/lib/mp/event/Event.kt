package rs.lib.mp.event

open class Event(val type: String) {

    companion object {
        const val CHANGE = "change"

        private var typeCounter = 0

        @JvmStatic
        fun create(): Event = Event(CHANGE)

        /** A type no other event has. */
        @JvmStatic
        fun newType(): String = "type${++typeCounter}"
    }
}
