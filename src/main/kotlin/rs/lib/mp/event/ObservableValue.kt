package rs.lib.mp.event

/** A value that tells its listeners of each new value. */
class ObservableValue<T>(private var value: T) : Signal<T>() {
    fun getValue(): T = value

    /**
     * Dispatches even when the value is unchanged.
     */
    fun setValue(value: T) {
        this.value = value
        dispatch(value)
    }

    fun clearListeners() = removeAll()
}
