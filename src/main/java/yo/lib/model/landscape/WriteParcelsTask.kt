/*
 * Stores a batch of landscape parcels in the options database on a ThreadTask thread, inserting or
 * replacing one row per parcel id.
 */
package yo.lib.model.landscape

import options.database.OptionsDatabaseHolder
import app.database.LandscapeQueries
import app.task.ThreadTask

class WriteParcelsTask(private val parcels: List<LandscapeRepository.LandscapeParcel>) : ThreadTask<Any?>() {
    override fun doRun() {
        val options = OptionsDatabaseHolder.instance.getOptions()
        val queries: LandscapeQueries = options.landscapeQueries

        // One transaction covers the whole batch, so a failing insert does not leave part of it
        // applied.
        queries.transaction {
            for (parcel in parcels) {
                // Arguments are positional and must follow the column order of the insertOrReplace
                // query.
                queries.insertOrReplace(
                    parcel.id,
                    parcel.isNew,
                    parcel.isNotified,
                    parcel.likeStatus,
                    parcel.isRedownloadPending,
                    parcel.timestamp,
                    parcel.portraitInfo,
                    parcel.landscapeInfo,
                    parcel.filesExpirationGmt,
                    parcel.trialDaysCounter,
                    parcel.isTrialDayNotificationPending,
                    parcel.trialTimestamp,
                    parcel.serverLandscapeInfo
                )
            }
        }
    }
}
