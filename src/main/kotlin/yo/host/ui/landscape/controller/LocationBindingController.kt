package yo.host.ui.landscape.controller

import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localizer
import yo.host.ui.landscape.state.data.BindingDialogState
import yo.host.ui.landscape.state.data.property.BindingPropertyState

/**
 * Where the landscape of a geo location is shown (the binding type): 0 for the current location,
 * wherever the device is; 1 only in the place the location is now (locationName). The property
 * shows the choice; a tap on it opens the dialog that changes it.
 */
class LocationBindingController {
    var isGeoLocation = false
    var locationName = ""
    val onPropertyStateChange = Signal<BindingPropertyState>()
    val onDialogStateChange = Signal<BindingDialogState>()
    /**
     * Both start at 1 (the location's own place) until setBindingType sets them.
     */
    private var bindingType = 1
    private var selectedItem = 1
    private var isDialogVisible = false

    /**
     * True while a choice made in the dialog differs from the saved type, until setBindingType
     * takes the new type.
     */
    val isBindingChanged: Boolean
        get() = selectedItem != bindingType

    private val items: List<String>
        get() = listOf(Localizer.get("Current location"), locationName)

    fun setBindingType(type: Int) {
        bindingType = type
        selectedItem = type
    }

    fun getSelectedItem(): Int = selectedItem

    fun start() = updateProperty()

    fun onPropertyClick() {
        // A second tap while the dialog is up is ignored; only onDialogDismissed allows the next
        // one.
        if (isDialogVisible) return
        isDialogVisible = true
        updateDialog()
    }

    fun selectItem(index: Int) {
        selectedItem = index
        updateProperty()
        // An open dialog is sent again so it shows the new check.
        if (isDialogVisible) updateDialog()
    }

    /** The choice stays as it was; the dialog goes. */
    fun onDialogCancelled() = onDialogStateChange.dispatch(BindingDialogState(false))

    fun onDialogDismissed() {
        // Only dismissal clears the flag. A cancel relies on the dismissal that follows it.
        isDialogVisible = false
    }

    fun dispose() {
        onPropertyStateChange.removeAll()
        onDialogStateChange.removeAll()
    }

    private fun updateProperty() = onPropertyStateChange.dispatch(BindingPropertyState(isGeoLocation, items[selectedItem]))

    private fun updateDialog() {
        val details = Localizer.format("The current location follows the device; it is {0} now.", locationName)
        onDialogStateChange.dispatch(BindingDialogState(true, selectedItem, items, details))
    }
}
