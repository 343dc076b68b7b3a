package yo.lib.model.appdata

import options.database.OptionsDatabaseHolder
import rs.lib.mp.time.TimeUtils

/**
 * The records of the app's appdata files (their file entities, paths under appdata/): a used file
 * is marked to expire an age from now, after which the appdata purge may move it away.
 */
class AppdataRepository {
    fun markFileUsage(path: String, ageMs: Long) {
        // The expiration is stored as a formatted time, not as milliseconds.
        val expiration = TimeUtils.formatTime(TimeUtils.now() + ageMs)
        OptionsDatabaseHolder.instance.getOptions().fileEntityQueries.insertOrReplace(path, expiration)
    }

    companion object {
        /**
         * 30 days, 2,592,000,000 ms; the L keeps it Long, as it passes Int's maximum.
         */
        const val TEXTURE_EXPIRATION_AGE_MS = 30 * 24 * 3600000L
        const val LANDSCAPE_EXPIRATION_AGE_MS = 30 * 24 * 3600000L
    }
}
