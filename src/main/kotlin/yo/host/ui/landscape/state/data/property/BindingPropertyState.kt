package yo.host.ui.landscape.state.data.property

/** The "Where to show the landscape?" property: shown or not, and the current choice. */
class BindingPropertyState(val isVisible: Boolean, val summary: String?)
