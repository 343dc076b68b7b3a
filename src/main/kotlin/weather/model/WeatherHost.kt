package weather.model

import weather.model.record.WeatherRecord

/**
 * Keeps the weather loaded for each location and request, and knows which weather downloads run.
 */
class WeatherHost {
    private val records = HashMap<String, WeatherRecord>()

    /** The record for the request's location and request id; with create a new one when none. */
    fun findRecord(request: WeatherRequest, create: Boolean): WeatherRecord? {
        // One record per pair of location and request id, e.g. key "123/current".
        val key = request.locationId + "/" + request.requestId
        // Without create, a missing record gives null and nothing is stored.
        return records[key] ?: if (create) WeatherRecord(request.locationId, request.requestId).also { records[key] = it } else null
    }

    /**
     * A weather provider was chosen: the weather loaded so far came from another one, so every
     * record expires and the next load asks the server again.
     */
    fun onSettingsChange() {
        // This only marks the records. Their weather stays until the next load replaces it.
        for (record in records.values) record.state.isExpired = true
    }

    /** The weather downloads that run. */
    class Tasks {
        /**
         * Only downloads between onTaskStart and onTaskFinish are found.
         */
        private val running = ArrayList<WeatherDownloadTask>()

        fun onTaskStart(task: WeatherDownloadTask) {
            running.add(task)
        }

        fun onTaskFinish(task: WeatherDownloadTask) {
            running.remove(task)
        }

        /** A running download for the request id at the location: the same resolved id when both are known, else the same location id. */
        fun find(locationId: String, requestId: String, resolvedId: String?): WeatherDownloadTask? = running.firstOrNull {
            val request = it.request
            // When both resolved ids are known they decide, so two location ids that resolve alike
            // share one download. Otherwise the location ids must match.
            request.requestId == requestId && if (resolvedId != null && request.resolvedId != null) request.resolvedId == resolvedId else request.locationId == locationId
        }
    }

    companion object {
        /**
         * Shared by the whole process, unlike the records of each host.
         */
        @JvmField
        val tasks = Tasks()

        /**
         * Made on the first getInstance and then kept.
         */
        private var instance: WeatherHost? = null

        @JvmStatic
        fun getInstance(): WeatherHost = instance ?: WeatherHost().also { instance = it }

        /** Whether the same weather is being downloaded. */
        @JvmStatic
        fun isLoading(locationId: String, requestId: String, resolvedId: String?): Boolean =
            tasks.find(locationId, requestId, resolvedId) != null
    }
}
