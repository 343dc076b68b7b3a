/*
 * onCreateView builds the list adapter and calls load, which asks the server for the provider
 * lists. onListsLoaded fills the RecyclerView with current providers and stations. It then builds
 * a ProviderSelectAdapter for the forecast, whose rows are copied into a plain LinearLayout, and
 * starts one weather download per row. Every download goes through download, which keeps the task
 * in tasks until it finishes so that onDestroyView can cancel the rest. Choices go through
 * saveProvider or chooseStation, which set isChanged for fillResultIntent.
 */
package yo.host.ui.weather

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.model.data.server.RequestDefaults
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import lib.base.android.ui.view.ViewUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.locale.Localizer
import rs.lib.mp.task.LoadTask
import rs.lib.mp.time.TimeUtils
import weather.model.WeatherDownloadTask
import weather.model.WeatherHost
import weather.model.WeatherRequest
import weather.model.WeatherSnapshot
import weather.model.record.WeatherRecord
import yo.app.R
import yo.host.Host
import yo.host.ui.weather.model.ProviderEntry
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.StationInfo

/**
 * The weather providers of a location (arguments extra_location_id, defaultCurrentProviderId,
 * defaultForecastProviderId): the providers of the current weather and the weather stations near
 * the location, then the providers of the forecast, each with its temperature now. The lists come
 * from the weather server, the temperatures from each one's weather; a chosen provider goes to the
 * location manager's ProviderSettings, a tapped station to the location's info for its current
 * weather.
 */
class WeatherFragment : Fragment() {
    private lateinit var adapter: WeatherListAdapter
    private lateinit var forecastCaption: TextView
    private lateinit var forecastList: LinearLayout
    /**
     * Null until the lists load; before then showForecast does nothing.
     */
    private var forecastAdapter: ProviderSelectAdapter? = null
    /**
     * The forecast adapter is given this list, and its selectedIndex indexes into it.
     */
    private val forecastEntries = ArrayList<ProviderEntry>()
    /**
     * Filled by provider id as each forecast download finishes; the forecast adapter reads this
     * map.
     */
    private val forecastWeather = HashMap<String, WeatherInfo>()
    /**
     * Downloads still running; each task removes itself when it finishes.
     */
    private val tasks = ArrayList<JsonDownloadTask>()
    private var locationId = ""
    /**
     * Set by any provider or station choice and never cleared here.
     */
    private var isChanged = false

    private val locationManager
        get() = Host.geti().getModel().getLocationManager()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.weather_fragment, container, false)
        adapter = WeatherListAdapter()
        // it is the tapped row's adapter position. Current-weather rows are TitledItems whose id
        // is the provider id.
        adapter.setOnSelectedListener { saveProvider("current", (adapter.getItem(it) as TitledItem).id) }
        adapter.setRetryListener { load() }
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        forecastCaption = view.findViewById(R.id.forecast_caption)
        forecastCaption.text = Localizer.get("Forecast")
        forecastList = view.findViewById(R.id.forecast_list)
        // A null from resolveId becomes an empty id, which every request url then carries.
        locationId = locationManager.resolveId(requireArguments().getString("extra_location_id")) ?: ""
        load()
        return view
    }

    override fun onDestroyView() {
        // Loops over a copy because a finishing task removes itself from tasks.
        for (task in ArrayList(tasks)) task.cancel()
        super.onDestroyView()
    }

    /** Tells the screen's caller whether a provider was chosen. */
    fun fillResultIntent(intent: Intent) {
        intent.putExtra("extra_provider_changed", isChanged)
    }

    /** The lists, with the loading row while they are missing. */
    private fun load() {
        // Drops the error row of an earlier failure, so a retry shows the loading row in its
        // place.
        adapter.removeItemsByType(4)
        adapter.addItem(ListItem(2))
        val url = RequestDefaults.ApiEndpoints.getServerUrl() + "?request=providers&location=" + locationId +
            RequestDefaults.ApiEndpoints.getUrlSuffix()
        download(url) { onListsLoaded(it) }
    }

    private fun onListsLoaded(json: JsonObject?) {
        // The loading row goes in both outcomes. On failure an error row (type 4) replaces it, and
        // its retry calls load again.
        adapter.removeItemsByType(2)
        if (json == null) {
            adapter.addItem(ListItem(4))
            return
        }
        adapter.addItem(MessageItem(Localizer.get("Current weather")))
        val providers = entries(json, "current")
        val current = chosen(providers, "defaultCurrentProviderId")
        for (entry in providers) {
            val item = TitledItem(0, entry.id, entry.title, null)
            // Only the chosen provider's row is checked; with no providers, chosen is null and
            // there are no rows.
            item.isSelected = entry.id == current
            adapter.addItem(item)
            // The summary stays null until the temperature arrives, and stays null after a failed
            // download, though the row is refreshed either way.
            loadWeather("current", entry.id, null) { weather ->
                item.summary = weather?.let { WeatherInfo.formatTemperature(it.temperature.get()) }
                adapter.refreshItem(item)
            }
        }
        val stations = (json["stations"] as? JsonArray).orEmpty()
        // At tap time the listener finds the station's JSON by the row's id in the stations array
        // captured here.
        adapter.setOnStationClickListener { position ->
            val id = (adapter.getItem(position) as TitledItem).id
            chooseStation(StationInfo.fromJson(stations.first { JsonUtil.getString(it, "id") == id } as JsonObject))
        }
        // The stations title appears only when there are stations, unlike the current-weather
        // title, which always appears.
        if (stations.isNotEmpty()) adapter.addItem(MessageItem(Localizer.get("Weather stations")))
        for (station in stations) {
            val item = ProviderLocationItem(JsonUtil.getString(station, "id"), JsonUtil.getString(station, "name"),
                JsonUtil.getString(station, "provider"), null)
            adapter.addItem(item)
            // A station's weather is asked of its own provider, with the station id.
            loadWeather("current", item.providerId, item.id) { weather ->
                if (weather != null) item.temperature = weather.temperature.get()
                adapter.refreshItem(item)
            }
        }
        forecastEntries.addAll(entries(json, "forecast"))
        val forecastId = chosen(forecastEntries, "defaultForecastProviderId")
        // Example: forecast ids a, b with "b" chosen give index 1. The index is -1 only when the
        // list is empty, since chosen otherwise returns one of its ids.
        val forecast = ProviderSelectAdapter(forecastEntries, forecastEntries.indexOfFirst { it.id == forecastId }, forecastWeather)
        forecast.setShowRadio(true)
        forecast.setShowWeather(true)
        // The saved id is read from forecastEntries at the adapter's selectedIndex when the event
        // fires.
        forecast.onSelectionChange.add(EventListener<Any?> { saveProvider("forecast", forecastEntries[forecast.selectedIndex].id) })
        // Every notifyDataSetChanged, including one per forecast weather arrival, rebuilds the
        // whole column through showForecast.
        forecast.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() = showForecast()
        })
        forecastAdapter = forecast
        // The caption shows even when there are no forecast providers.
        ViewUtils.setVisible(forecastCaption, true)
        showForecast()
        for (entry in forecastEntries) {
            loadWeather("forecast", entry.id, null) { weather ->
                val info = WeatherInfo()
                if (weather != null) {
                    info.temperature = WeatherInfo.formatTemperature(weather.temperature.get())
                    info.iconId = iconOf(weather)
                }
                forecastWeather[entry.id] = info
                forecast.notifyDataSetChanged()
            }
        }
    }

    /** The forecast rows as their adapter makes them, in the screen's scrolling column. */
    private fun showForecast() {
        val forecast = forecastAdapter ?: return
        // Each call rebuilds every row, passing a null convertView, so no view is reused.
        forecastList.removeAllViews()
        for (i in 0 until forecast.count) forecastList.addView(forecast.getView(i, null, forecastList))
    }

    private fun entries(json: JsonObject, key: String): List<ProviderEntry> = (json[key] as? JsonArray).orEmpty()
        .map { ProviderEntry(JsonUtil.getString(it, "id")!!, JsonUtil.getString(it, "name")!!, null) }

    /** The provider the arguments give when the list has it, else the server's first. */
    private fun chosen(entries: List<ProviderEntry>, key: String): String? {
        // Example: argument "b" with entries a, b gives "b". Argument "z", or none, gives "a". No
        // entries gives null.
        val id = requireArguments().getString(key)
        return if (entries.any { it.id == id }) id else entries.firstOrNull()?.id
    }

    private fun saveProvider(requestId: String, providerId: String) {
        // requestId is "current" or "forecast", the two ids this screen saves.
        locationManager.getProviderSettings().setProviderId(requestId, providerId)
        isChanged = true
    }

    /** The station of the location's current weather, saved with its info. */
    private fun chooseStation(station: StationInfo?) {
        // With no location info for the id, nothing is saved and isChanged is left as it was.
        val info = Location2.get(locationId) ?: return
        info.setStation(station)
        info.apply()
        WeatherHost.getInstance().onSettingsChange()
        isChanged = true
    }

    /**
     * The weather the provider (or its station) gives for the location now, from the weather
     * server; null when the download fails.
     */
    private fun loadWeather(requestId: String, providerId: String, stationId: String?, callback: (WeatherSnapshot?) -> Unit) {
        val request = WeatherRequest(locationId, requestId)
        request.providerId = providerId
        request.stationId = stationId
        download(WeatherDownloadTask.Companion.buildUrl(WeatherDownloadTask.companion, request)) { json ->
            if (json == null) {
                callback(null)
            } else {
                val record = WeatherRecord(locationId, requestId)
                record.onLoad(request, json)
                val forecast = record.forecast
                // For "current" this is the record's current weather. Otherwise it is the forecast
                // interval at now, and getOrNull turns an index outside the intervals, such as -1,
                // into null.
                callback(if (requestId == "current") record.weather else forecast.getIntervals().getOrNull(forecast.indexOf(TimeUtils.now()))?.weather)
            }
        }
    }

    /** The JSON object at the url, null when the download fails. */
    private fun download(url: String, callback: (JsonObject?) -> Unit) {
        val task = JsonDownloadTask(url)
        task.onFinishCallback = LoadTask.FinishCallback {
            tasks.remove(task)
            // A task cancelled by onDestroyView skips the callback. A failed download, or JSON
            // that is not an object, gives null.
            if (!task.isCancelled) callback(if (task.isSuccess) task.json as? JsonObject else null)
        }
        // The task is added before start, so the remove in its callback always finds it.
        tasks.add(task)
        task.start()
    }

    private fun iconOf(weather: WeatherSnapshot): Int {
        val precipitation = weather.conditions.precipitation
        val clouds = weather.conditions.clouds.value
        // Precipitation outranks clouds: rain under overcast still gets the precipitation icon.
        // Any other cloud value gets the clear icon.
        return when {
            precipitation.isRain() || precipitation.isSnow() || precipitation.isHail() -> R.drawable.ic_weather_precipitation
            clouds == "overcast" || clouds == "mostlyCloudy" -> R.drawable.ic_weather_clouds
            else -> R.drawable.ic_weather_clear
        }
    }
}
