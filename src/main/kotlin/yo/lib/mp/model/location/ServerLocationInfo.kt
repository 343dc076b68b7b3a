package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.astro.GeoLocation
import rs.lib.mp.thread.ThreadController
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo
import yo.lib.mp.model.location.season.SeasonRegistry

/**
 * The location server's record of a place: id, name, path "<country id>/<region id>/…",
 * position, UTC offset in hours (NaN when unknown), default landscape and the landscapes made
 * for the place (null when there are none). A district names the city it belongs to. While a thread controller is set, changes must come from its thread.
 */
class ServerLocationInfo {
    private var threadController: ThreadController? = null
    private var id: String? = null
    private var name: String? = null
    private var cityId: String? = null
    private var path = ""
    private var landscapeId: String? = null
    private var geoLocation = GeoLocation(0.0, 0.0)
    private var utcOffset = Float.NaN
    private val seasonRegistry = SeasonRegistry()

    var landscapes: List<ServerLandscapeInfo>? = null
        private set

    fun setThreadController(controller: ThreadController) {
        threadController = controller
    }

    /**
     * False when there is no record or it has no id; nothing is changed then.
     */
    fun readJson(json: JsonObject?): Boolean {
        // The thread is checked before anything is changed.
        threadController?.assertThread()
        // Without an id it returns before any field is set, so a failed read keeps the old record.
        val id = json?.get("id")?.jsonPrimitive?.contentOrNull ?: return false
        // Ids are kept normalized, so "gn:5" and "5" name the same place.
        this.id = LocationIds.normalize(id)
        // A field missing from the record is reset rather than kept: name to null, path to "", lat
        // and lon to 0.0, utcOffset to NaN.
        name = json["name"]?.jsonPrimitive?.contentOrNull
        cityId = LocationIds.normalize(json["cityId"]?.jsonPrimitive?.contentOrNull)
        path = json["path"]?.jsonPrimitive?.contentOrNull ?: ""
        landscapeId = json["landscape"]?.jsonPrimitive?.contentOrNull
        geoLocation = GeoLocation(
            json["lat"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            json["lon"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        )
        utcOffset = json["utcOffset"]?.jsonPrimitive?.floatOrNull ?: Float.NaN
        // Entries fromJson cannot read are dropped. No array leaves null, and an empty array
        // leaves an empty list.
        landscapes = (json["landscapes"] as? JsonArray)?.mapNotNull { ServerLandscapeInfo.fromJson(it) }
        return true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // id is null only in a record never read. JsonPrimitive(null) then writes JSON null.
        map["id"] = JsonPrimitive(id)
        name?.let { map["name"] = JsonPrimitive(it) }
        cityId?.let { map["cityId"] = JsonPrimitive(it) }
        map["path"] = JsonPrimitive(path)
        landscapeId?.let { map["landscape"] = JsonPrimitive(it) }
        map["lat"] = JsonPrimitive(geoLocation.latitude)
        map["lon"] = JsonPrimitive(geoLocation.longitude)
        // NaN is left out, and readJson turns the missing key back into NaN.
        if (!utcOffset.isNaN()) map["utcOffset"] = JsonPrimitive(utcOffset)
        landscapes?.let { list -> map["landscapes"] = JsonArray(list.map { it.toJson() }) }
    }

    /**
     * The season registry and thread controller are not taken over. The landscapes list becomes
     * the same list object as other's.
     */
    fun assign(other: ServerLocationInfo) {
        threadController?.assertThread()
        id = other.id
        name = other.name
        cityId = other.cityId
        path = other.path
        landscapeId = other.landscapeId
        geoLocation = other.geoLocation
        utcOffset = other.utcOffset
        landscapes = other.landscapes
    }

    /**
     * The copy has no thread controller, so it is not tied to this record's thread.
     */
    fun copy(): ServerLocationInfo {
        val info = ServerLocationInfo()
        info.assign(this)
        return info
    }

    /** Ends the thread check. */
    fun dispose() {
        threadController = null
    }

    fun getId(): String? = id

    fun getName(): String? = name

    fun getCityId(): String? = cityId

    fun isDistrict(): Boolean = cityId != null

    fun getPath(): String = path

    fun getLandscapeId(): String? = landscapeId

    fun getGeoLocation(): GeoLocation = geoLocation

    fun getUtcOffset(): Float = utcOffset

    fun getSeasonRegistry(): SeasonRegistry = seasonRegistry
}
