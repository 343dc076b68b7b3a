package yo.wallpaper.model

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import weather.model.WeatherRequest
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.mp.model.location.LocationDelta

/**
 * The location and weather a stage shows: its moment model, and the request of the current weather
 * at the location the model follows (its id as asked, "#home" too, and the id it resolved to). When
 * the model takes another location the request follows it, and the request's onChange tells of it
 * (a DeltaEvent whose delta is a LocationDelta, switched when the place changed).
 */
class LocationWeather(private val momentModel: MomentModel) {
    /**
     * Built from the model's id as it stands now; later changes reach the request only through
     * onModelChange.
     */
    private val weatherRequest = WeatherRequest(momentModel.locationId ?: "", "current")

    private val onModelChange = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as MomentModelDelta
        val id = momentModel.locationId
        val resolvedId = momentModel.resolvedId
        // Acts only on a location change whose ids are both known and differ from the request's;
        // the same ids again dispatch nothing.
        if (delta.location && id != null && resolvedId != null &&
            (id != weatherRequest.locationId || resolvedId != weatherRequest.resolvedId)
        ) {
            val change = LocationDelta()
            // Compared before the request takes the new ids below. An id that changes but resolves
            // to the same place is a change that is not switched.
            change.switched = resolvedId != weatherRequest.resolvedId
            weatherRequest.locationId = id
            weatherRequest.resolvedId = resolvedId
            weatherRequest.onChange.dispatch(DeltaEvent(Event.CHANGE, change))
        }
    }

    init {
        // From here on, every model change goes through onModelChange.
        momentModel.onChange.add(onModelChange)
    }

    fun getMomentModel(): MomentModel = momentModel

    fun getWeatherRequest(): WeatherRequest = weatherRequest
}
