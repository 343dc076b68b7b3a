package yo.host.ui.weather.model

/** A weather provider to choose: its id, name and an optional line about it. */
class ProviderEntry(@JvmField val id: String, @JvmField val title: String, @JvmField val summary: String?)
