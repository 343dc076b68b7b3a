package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.LoadTask
import yo.lib.model.server.LocationServer

/**
 * Gets a location's info from the location server, by id or by latitude and longitude, and puts
 * it into Location2; a district's city comes first when it is not known yet. An unknown location
 * ends the task with the server's error.
 */
class LocationInfoDownloadTask(val request: LocationInfoRequest) :
    JsonDownloadTask(LocationServer.geti().composeLocationInfoUrl(request)) {

    var info: LocationInfo? = null
        private set

    /** For a device fix: its altitude and accuracy, which the server is not asked for. */
    var altitude = Double.NaN

    var accuracy = Float.NaN

    /** Wanted at once (the network came back, the app changed state), not after a new fix or a retry. */
    var force = false

    init {
        name = "LocationInfoDownloadTask, $request"
    }

    override fun doJsonComplete() {
        val serverInfo = ServerLocationInfo()
        // A record without an id fails the task, so no info without an id reaches Location2.
        if (!serverInfo.readJson(json as? JsonObject)) {
            errorFinish(RsError("error", "Location info missing", "url=$url"))
            return
        }
        val cityId = serverInfo.getCityId()
        // An unknown city is fetched first, so a district's city is in Location2 before the
        // district.
        if (cityId == null || Location2.get(cityId) != null) {
            finishWith(serverInfo)
            return
        }
        val cityTask = LocationInfoDownloadTask(LocationInfoRequest(cityId))
        cityTask.onFinishCallback = LoadTask.FinishCallback {
            // If this task has already finished, the city's result is dropped.
            if (isFinished) return@FinishCallback
            val error = cityTask.error
            // A failed city fetch fails the district too.
            if (error != null) errorFinish(error) else finishWith(serverInfo)
        }
        cityTask.start()
    }

    private fun finishWith(serverInfo: ServerLocationInfo) {
        val info = LocationInfo(serverInfo)
        Location2.put(info)
        // Location2 merges into an info it already holds, so the held instance is read back, not
        // the new one.
        this.info = Location2.get(info.getId())
        done()
    }
}
