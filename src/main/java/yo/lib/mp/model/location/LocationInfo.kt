/*
 * Holds one location's settings on top of a ServerLocationInfo record: the user's name, landscape,
 * season, weather provider ids, demo and auto flags, and a weather station. Setters compare with
 * the current value and, on a real change, mark a lazily created LocationInfoDelta. apply() hands
 * that delta to onChange listeners and drops it, so changes batch until apply() is called.
 * loadFromJson/parse and writeJson/toJsonString convert to and from a JSON object whose "server"
 * entry is handled by ServerLocationInfo. Country and region ids are cut from the server path and
 * drive the calendar and country-code checks, while district locations read name and landscape
 * through a cached city LocationInfo taken from Location2.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.astro.GeoLocation
import rs.lib.mp.astro.SunMoonStateComputer
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.event.Event
import yo.lib.mp.model.location.season.SeasonRegistry

/**
 * A null serverInfo leaves the lateinit property unset until loadFromJson() creates one, as
 * parse() does; until then most getters throw UninitializedPropertyAccessException.
 */
class LocationInfo(serverInfo: ServerLocationInfo?) {
    companion object {
        /**
         * jsonObject throws if the text is not a JSON object; the Boolean result of loadFromJson()
         * is not checked here.
         */
        fun parse(s: String): LocationInfo {
            val json = rs.lib.mp.json.JsonUtil.parse(s).jsonObject
            val info = LocationInfo(null)
            info.loadFromJson(json)
            return info
        }
    }

    /**
     * Set only by finish(); once true, ensureLoaded() returns at once.
     */
    private var initialized = false
    /**
     * City of a district, filled on first use by cityOfDistrict() or by copy paths.
     */
    private var cityInfo: LocationInfo? = null
    private var name: String? = null
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Pending changes since the last apply(); null means nothing is pending.
     */
    private var shape: LocationInfoDelta? = null
    private var auto = false
    private var landscapeId: String? = null
    private var seasonId: String? = null
    private var station: StationInfo? = null
    private var demo = false
    /**
     * Captured at construction: the current thread's controller, or the main one when that thread
     * has none; given to serverInfo and used by ensureLoaded().
     */
    private val provider = rs.lib.mp.Threads.getCurrentController() ?: rs.lib.mp.Threads.getMainController()
    lateinit var serverInfo: ServerLocationInfo
    /**
     * Dispatched when the pending changes are flushed by apply(), delta is the LocationInfoDelta holding the changes.
     */
    @JvmField
    val onChange = rs.lib.mp.event.Signal<Event>()
    /**
     * Text before the first "/" of the server path, e.g. "a/b/c" gives "a"; throws when the path
     * has no slash. Computed once, so later serverInfo changes don't update it.
     */
    val countryId by lazy {
        ensureLoaded()
        val path = serverPath()
        val slash = path.indexOf("/")
        if (slash == -1) {
            error("LocationInfo.getCountryId(), country id missing")
        }
        path.substring(0, slash)
    }

    /**
     * Second path segment: "a/b/c" gives "b", while "a/b" and "a" give null because a second slash
     * is needed.
     */
    private val regionId by lazy {
        ensureLoaded()
        val first = serverPath().indexOf("/")
        val second = if (first == -1) -1 else serverPath().indexOf("/", first + 1)
        if (first == -1 || second == -1) null else serverPath().substring(first + 1, second)
    }

    /**
     * Created on first use and shared by all isPolar() calls.
     */
    private val sunMoonComputer by lazy {
        ensureLoaded()
        SunMoonStateComputer()
    }

    val tier: Int by lazy {
        ensureLoaded()
        val id = LocationIds.formatId(countryId)
        val ids = CountryGroups.tierCountryIds()
        // Countries in the tier list are tier 1, the rest tier 2
        if (listOf(*ids).contains(id)) 1 else 2
    }

    /**
     * Binds a supplied serverInfo to this instance's thread controller.
     */
    init {
        if (serverInfo != null) {
            this.serverInfo = serverInfo
            serverInfo.setThreadController(provider)
        }
    }

    /**
     * Returns without checks after finish() or on a thread that has no controller; otherwise calls
     * provider.assertThread().
     */
    private fun ensureLoaded() {
        if (this.initialized) return
        if (rs.lib.mp.Threads.getCurrentController() == null) {
            return
        }

        provider.assertThread()
    }

    /**
     * True for every isSpecialCase() location plus two more country ids; isSpecialDay case 4
     * passes its negation on.
     */
    private fun isSpecialZone(): Boolean {
        ensureLoaded()
        return isSpecialCase() || "3194884" == countryId || "6290252" == countryId
    }

    // Fixed yearly date for a few countries, 0 for the others
    private fun specialTransitionTime(): Long {
        ensureLoaded()
        // Only the month and day of these times are read, by isSpecialDay case 5, so their year
        // doesn't matter.
        return when (countryId) {
            "2017370" -> TimeUtils.timeOf(2000, 6, 12)
            "6252001" -> TimeUtils.timeOf(2000, 7, 4)
            "6251999" -> TimeUtils.timeOf(2000, 7, 1)
            else -> 0L
        }
    }

    fun hasName(): Boolean {
        ensureLoaded()
        return name != null
    }

    fun isAuto(): Boolean {
        ensureLoaded()
        return this.auto
    }

    fun isSpecialCase(): Boolean {
        ensureLoaded()
        return countryId == "2017370" || isSpecialRegion() || countryId == "630336" || countryId == "1522867"
    }

    fun hasServerInfo(): Boolean {
        ensureLoaded()
        return this::serverInfo.isInitialized
    }

    /**
     * Moves the shared computer to time and tests whether the sun's elevation at geoLocation() is
     * above 10; the computer keeps that time afterwards.
     */
    fun isPolar(time: Long): Boolean {
        ensureLoaded()
        sunMoonComputer.setTime(time)
        return sunMoonComputer.computeSunPosition(geoLocation()).elevation > 10
    }

    fun isDemo(): Boolean {
        ensureLoaded()
        return demo
    }

    /**
     * Calendar tests on zeroTime's month and day value, chosen by id 1 to 5; any other id gives
     * false. For example id 2 matches month 1, days 12 to 14, and id 1 matches month 9 from day 29
     * or month 10 day 1.
     */
    fun isSpecialDay(zeroTime: Long, id: Int): Boolean {
        ensureLoaded()
        val day = TimeUtils.getDayOfMonth(zeroTime)
        val month = TimeUtils.getMonth(zeroTime)
        return when(id) {
            1 -> {
                return month == 9 && day >= 29 || month == 10 && day == 1
            }
            2 -> {
                month == 1 && day >= 12 && day <= 14
            }
            3 -> {
                return month == 3 && day == 1
            }
            4 -> {
                // With the computed holiday on day number N, days N-3 through N+1 match, a
                // five-day window.
                val dayNumber = TimeUtils.getDayNumber(zeroTime)
                val regularZone = !isSpecialZone()
                val year = TimeUtils.getYear(zeroTime)
                // The zone flag is passed to HolidayCalendar.computeDate as its second argument,
                // so the holiday's date can differ for special zones.
                val holidayDayNumber = TimeUtils.getDayNumber(HolidayCalendar.computeDate(year, regularZone))
                return  dayNumber <= holidayDayNumber + 1L && dayNumber >= holidayDayNumber - 3
            }
            5 -> {
                // Matches only when a fixed date exists for the country and zeroTime has the same
                // month and day.
                val time = specialTransitionTime()
                return !TimeUtils.isUnset(time) && month == TimeUtils.getMonth(time) && day == TimeUtils.getDayOfMonth(time)
            }
            else -> false
        }
    }

    fun isSpecialRegion(): Boolean {
        ensureLoaded()
        return countryId == "690791"
    }

    fun isSpecialTown(): Boolean {
        ensureLoaded()
        return countryId == "6252001"
    }

    /**
     * For countries in weekendFridayCountryIds() the day-of-week values 6 and 7 give true; for all
     * others 7 and 1 do.
     */
    fun isSummerTime(zeroTime: Long): Boolean {
        ensureLoaded()
        val dayOfWeek = TimeUtils.getDayOfWeek(zeroTime)
        return if (CountryGroups.weekendFridayCountryIds().contains(countryId)) dayOfWeek == 6 || dayOfWeek == 7 else dayOfWeek == 7 || dayOfWeek == 1
    }

    /**
     * Creates serverInfo if absent, then returns false, leaving the other fields untouched, when
     * serverInfo rejects the "server" object.
     */
    fun loadFromJson(json: JsonElement): Boolean {
        ensureLoaded()
        if (!this::serverInfo.isInitialized) {
            this.serverInfo = ServerLocationInfo()
            serverInfo.setThreadController(provider)
        }

        val serverJson = rs.lib.mp.json.JsonUtil.getObject(json, "server")
        if (!serverInfo.readJson(serverJson)) return false
        setAuto(rs.lib.mp.json.JsonUtil.getBoolean(json, "auto", false))
        name = rs.lib.mp.json.JsonUtil.getString(json, "name")
        setLandscapeId(rs.lib.mp.json.JsonUtil.getString(json, "landscape"))
        currentProviderId = rs.lib.mp.json.JsonUtil.getString(json, "currentProviderId")
        forecastProviderId = rs.lib.mp.json.JsonUtil.getString(json, "forecastProviderId")
        // Empty provider ids are kept as null, matching setProviderId(), which refuses empty
        // strings.
        if (currentProviderId == "") {
            currentProviderId = null
        }
        if (forecastProviderId == "") {
            forecastProviderId = null
        }
        setSeasonId(rs.lib.mp.json.JsonUtil.getString(json, "seasonId"))
        setDemo(rs.lib.mp.json.JsonUtil.getBoolean(json, "demo", false))
        val stationJson = rs.lib.mp.json.JsonUtil.getObject(json, "station")
        setStation(StationInfo.fromJson(stationJson))
        // Marks the shape changed even when no field differed, so a reload always flushes on the
        // next apply().
        shape().changed = true
        return true
    }

    /**
     * Creates the delta on first use, keyed by getId(); each setter that records a change goes
     * through here.
     */
    fun shape(): LocationInfoDelta {
        ensureLoaded()
        var current = shape
        if (current == null) {
            current = LocationInfoDelta(getId())
            shape = current
        }
        return current
    }

    /**
     * The server's city id when one is set, else this location's own id.
     */
    fun serverId(): String? {
        ensureLoaded()
        val cityId = serverInfo.getCityId()
        return cityId?: getId()
    }

    /**
     * Marks this instance initialized, disposes serverInfo and, for a district, finishes the city
     * as well, fetching it first if not yet cached.
     */
    fun finish() {
        this.initialized = true
        serverInfo.dispose()
        if (serverInfo.isDistrict()) cityOfDistrict().finish()
    }

    /**
     * Unlike setName or setSeasonId, this does not mark the delta, so a change of auto alone is
     * not flushed by apply(); setDemo behaves the same way.
     */
    fun setAuto(value: Boolean) {
        ensureLoaded()
        if (this.auto == value) return
        this.auto = value
    }

    /**
     * Normalizes the server's city id, looks it up with Location2.requireInfo() and caches it;
     * throws when this is not a district, when the city id is null or when the city found is
     * itself a district.
     */
    private fun cityOfDistrict(): LocationInfo {
        ensureLoaded()
        if (!serverInfo.isDistrict()) error("Not a district")
        if (cityInfo != null) return cityInfo as LocationInfo
        val cityId = LocationIds.normalize(serverInfo.getCityId() ?: error("Required value was null."))
        val city = Location2.requireInfo(cityId)
        if (city.serverInfo.isDistrict()) error("city must not be a district")
        cityInfo = city
        return city
    }

    /**
     * Takes over ob's state: name and provider ids are assigned directly without marking the
     * delta, and the city and station are copied rather than shared.
     */
    fun copyFrom(ob: LocationInfo) {
        ensureLoaded()
        serverInfo.assign(ob.serverInfo)
        name = ob.name
        setAuto(ob.isAuto())
        setLandscapeId(ob.getLandscapeId())
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        setSeasonId(ob.getSeasonId())
        setDemo(ob.isDemo())
        cityInfo = if (ob.serverInfo.isDistrict()) ob.cityOfDistrict().copy() else null
        val otherStation = ob.stationInfo()
        setStation(otherStation?.copy())
    }

    fun setDemo(value: Boolean) {
        ensureLoaded()
        if (this.demo == value) return
        this.demo = value
    }

    /**
     * The literal string "null" is reported and ignored, keeping the previous id; writeJson()
     * throws on that same string.
     */
    fun setLandscapeId(landscapeId: String?) {
        ensureLoaded()
        if (landscapeId == "null") {
            rs.lib.mp.ErrorReporter.report(IllegalStateException("landscape id is null string"))
            return
        }
        if (this.landscapeId == landscapeId) return

        this.landscapeId = landscapeId
        shape().changed = true
    }

    fun setName(name: String) {
        ensureLoaded()
        if (this.name == name) return

        this.name = name
        shape().changed = true
    }

    /**
     * requestId must be "current" or "forecast": other ids throw in providerIdFor(), and
     * "nowcasting" reaches the error branch below. An empty providerId throws, while null clears
     * the setting.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        ensureLoaded()
        if (providerId == "") {
            error("LocationInfo.setProviderId(), providerId is empty string, requestId=${requestId}")
        }
        if (providerIdFor(requestId) == providerId) return

        when (requestId) {
            "current" -> {
                currentProviderId = providerId; shape().changed = true
            }

            "forecast" -> {
                forecastProviderId = providerId; shape().changed = true
            }

            else -> error("Unexpected providerId=${providerId}")
        }
    }

    fun setSeasonId(seasonId: String?) {
        ensureLoaded()
        if (this.seasonId == seasonId) return
        this.seasonId = seasonId
        shape().changed = true
    }

    /**
     * Compares by identity, so an equal but distinct StationInfo still counts as a change; it sets
     * the delta's station flag, not changed.
     */
    fun setStation(station: StationInfo?) {
        ensureLoaded()
        if (this.station === station) return
        this.station = station
        shape().setStationChanged(true)
    }

    fun toJsonString(): String {
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        writeJson(map)
        return rs.lib.mp.json.JsonUtil.toJsonString(kotlinx.serialization.json.JsonObject(map))
    }

    /**
     * "auto" is written, as the string "true", only when set; "demo" goes through putBoolean with
     * default false; "station" only when one is present.
     */
    fun writeJson(map: MutableMap<String, kotlinx.serialization.json.JsonElement>) {
        ensureLoaded()
        val serverMap = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        rs.lib.mp.json.JsonUtil.putElement(map, "server", kotlinx.serialization.json.JsonObject(serverMap))
        serverInfo.writeJson(serverMap)
        if (isAuto()) rs.lib.mp.json.JsonUtil.putString(map, "auto", "true")
        if (getLandscapeId() == "null") error("myLandscapeId is null string")
        rs.lib.mp.json.JsonUtil.putString(map, "name", name)
        rs.lib.mp.json.JsonUtil.putString(map, "landscape", getLandscapeId())
        rs.lib.mp.json.JsonUtil.putString(map, "currentProviderId", currentProviderId)
        rs.lib.mp.json.JsonUtil.putString(map, "forecastProviderId", forecastProviderId)
        rs.lib.mp.json.JsonUtil.putString(map, "seasonId", getSeasonId())
        rs.lib.mp.json.JsonUtil.putBoolean(map, "demo", isDemo(), false)
        val currentStation = stationInfo()
        if (currentStation != null) {
            val stationMap = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
            rs.lib.mp.json.JsonUtil.putElement(map, "station", kotlinx.serialization.json.JsonObject(stationMap))
            currentStation.writeJson(stationMap)
        }
    }

    /**
     * Clears shape before dispatching, so a listener that changes this location starts a new delta
     * instead of altering the one being delivered; with nothing pending, no event is sent.
     */
    fun apply() {
        ensureLoaded()
        val current = shape
        if (current != null) {
            val event = rs.lib.mp.event.DeltaEvent(Event.CHANGE, current)
            this.shape = null
            onChange.dispatch(event)
        }
    }

    /**
     * Builds a new instance around a copied serverInfo; its setters mark the copy's own delta, so
     * the copy starts with a pending change when landscape, season or station are set.
     */
    fun copy(): LocationInfo {
        ensureLoaded()
        val info = LocationInfo(serverInfo.copy())
        info.name = name
        info.setAuto(isAuto())
        info.setLandscapeId(getLandscapeId())
        info.currentProviderId = currentProviderId
        info.forecastProviderId = forecastProviderId
        info.setSeasonId(getSeasonId())
        info.setDemo(isDemo())
        info.cityInfo = if (serverInfo.isDistrict()) cityOfDistrict().copy() else null
        info.setStation(stationInfo()?.copy())
        return info
    }

    /**
     * Looks up countryId in CountryGroups.countryCodes(); the four listed region ids force a null
     * code, so they fall back to "us" as well.
     */
    fun countryCode(): String {
        var code: String? = CountryGroups.countryCodes()[countryId]
        if (regionId == "703883" || regionId == "694422" || regionId == "702657" || regionId == "709716") {
            code = null
        }

        // Any country without an entry in CountryGroups.countryCodes() also yields "us".
        return code ?: "us"
    }

    /** Ukraine, or one of the regions whose country code countryCode() drops. */
    fun isSensitiveRegion(): Boolean =
        countryId == "690791" || regionId == "703883" || regionId == "694422" || regionId == "702657" || regionId == "709716"

    /**
     * Own landscape id first; for a district the city's id replaces it even when that is null; a
     * null left at the end is filled from serverInfo.
     */
    fun resolvedLandscapeId(): String? {
        ensureLoaded()
        var landscapeId = getLandscapeId()
        if (serverInfo.isDistrict()) landscapeId = cityOfDistrict().getLandscapeId()
        if (landscapeId == null) landscapeId = serverInfo.getLandscapeId()
        return landscapeId
    }

    /**
     * For a district this returns the location's name, else null; getFormattedName() puts it after
     * the city name.
     */
    fun cityId(): String? {
        ensureLoaded()
        return if (serverInfo.isDistrict()) getName() else null
    }

    fun getCityName(): String? {
        ensureLoaded()
        val name = getName()
        return if (serverInfo.isDistrict()) cityOfDistrict().getName() else name
    }

    /**
     * For a district with city name "A" and name "B" this gives "A, B"; otherwise just
     * getCityName().
     */
    fun getFormattedName(): String? {
        ensureLoaded()
        val cityName = getCityName()
        val city = cityId()
        return if (city != null) "${cityName}, $city" else cityName
    }

    fun geoLocation(): GeoLocation {
        ensureLoaded()
        return serverInfo.getGeoLocation()
    }

    fun getId(): String? {
        ensureLoaded()
        return serverInfo.getId()
    }

    fun getLandscapeId(): String? {
        ensureLoaded()
        return landscapeId
    }

    /**
     * A name set by the user takes precedence over the server's name.
     */
    fun getName(): String? {
        ensureLoaded()
        var result = name
        if (result == null) result = serverInfo.getName()
        return result
    }

    fun serverPath(): String {
        ensureLoaded()
        return serverInfo.getPath()
    }

    /**
     * "nowcasting" always maps to a fixed provider and cannot be set; unknown ids throw.
     */
    fun providerIdFor(requestId: String): String? {
        ensureLoaded()
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> error("Unexpected requestId=$requestId")
        }
    }

    fun getSeasonId(): String? {
        ensureLoaded()
        return seasonId
    }

    fun seasonRegistry(): SeasonRegistry {
        ensureLoaded()
        return serverInfo.getSeasonRegistry()
    }

    /**
     * Pretty JSON from writeJson() plus derived values, so it throws in the same cases writeJson()
     * does.
     */
    override fun toString(): String {
        ensureLoaded()
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        writeJson(map)
        return rs.lib.mp.json.JsonUtil.toPrettyJson(kotlinx.serialization.json.JsonObject(map)) + "\nresolvedLandscapeId=" + resolvedLandscapeId() + "\nisDistrict()=" + serverInfo.isDistrict() + "\ncityId=" + LocationIds.normalizeIdOrNull(serverInfo.getCityId())
    }

    fun stationInfo(): StationInfo? {
        ensureLoaded()
        return station
    }

    /**
     * UTC offset at this location in milliseconds, 0 when the offset is unknown
     */
    fun utcOffsetMillis(): Long {
        ensureLoaded()
        val offset = serverInfo.getUtcOffset()
        // An unknown offset, reported as NaN, becomes 0; otherwise hours are converted by
        // TimeUtils.hoursToMillis().
        return if (offset.isNaN()) 0L else TimeUtils.hoursToMillis(offset)
    }

    /**
     * UTC offset at this location, NaN when unknown
     */
    fun utcOffset(): Float {
        ensureLoaded()
        return serverInfo.getUtcOffset()
    }
}
