package rs.lib.mp.event

open class Event(val type: String) {
    /** A listener took the event over, so the dispatcher's own handling of it is skipped. */
    var isDefaultPrevented = false
        private set

    fun preventDefault() {
        isDefaultPrevented = true
    }

    companion object {
        const val CHANGE = "change"

        /**
         * Types count up as "type1", "type2" and so on, so none equals CHANGE.
         */
        private var typeCounter = 0

        @JvmStatic
        fun create(): Event = Event(CHANGE)

        /** A type no other event has. */
        @JvmStatic
        fun newType(): String = "type${++typeCounter}"
    }
}
