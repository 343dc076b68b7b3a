/*
 * Reads, writes and deletes landscapeRecord rows through the driver it is given, one row per id,
 * and each write or delete tells the live selectAll queries to re-run.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * The queries of the landscapeRecord table.
 */
class LandscapeQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    private val selectAllQueries = copyOnWriteList()

    /**
     * Columns are read by position in the table's order. Only timestamp, the two orientation infos
     * and serverLandscapeInfo may be null; the rest use !!.
     */
    fun selectAll(): Query<LandscapeRecord> =
        Query(1, selectAllQueries, driver, "Landscape.sq", "selectAll", "SELECT * FROM landscapeRecord") { c ->
            LandscapeRecord(
                c.getString(0)!!, c.getLong(1)!!, c.getLong(2)!!, c.getLong(3)!!, c.getLong(4)!!, c.getLong(5),
                c.getString(6), c.getString(7), c.getLong(8)!!, c.getLong(9)!!, c.getLong(10)!!, c.getLong(11)!!,
                c.getString(12)
            )
        }

    /**
     * OR REPLACE makes an insert with an existing id overwrite that whole row. The values are
     * positional, so the parameter order must match the column order of CREATE TABLE.
     */
    fun insertOrReplace(
        id: String,
        isNew: Long,
        isNotified: Long,
        likeStatus: Long,
        isRedownloadPending: Long,
        timestamp: Long?,
        orientationInfoPortrait: String?,
        orientationInfoLandscape: String?,
        filesExpirationGmt: Long,
        trialDaysCounter: Long,
        isTrialDayNotificationPending: Long,
        trialTimestamp: Long,
        serverLandscapeInfo: String?
    ) {
        // 13 is the count of ? markers, and bind indexes start at 1.
        driver.execute(2, "INSERT OR REPLACE INTO landscapeRecord VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 13) {
            bindString(1, id)
            bindLong(2, isNew)
            bindLong(3, isNotified)
            bindLong(4, likeStatus)
            bindLong(5, isRedownloadPending)
            bindLong(6, timestamp)
            bindString(7, orientationInfoPortrait)
            bindString(8, orientationInfoLandscape)
            bindLong(9, filesExpirationGmt)
            bindLong(10, trialDaysCounter)
            bindLong(11, isTrialDayNotificationPending)
            bindLong(12, trialTimestamp)
            bindString(13, serverLandscapeInfo)
        }
        notifyQueries(2) { selectAllQueries }
    }

    /**
     * An id with no row deletes nothing and still notifies.
     */
    fun delete(id: String) {
        driver.execute(3, "DELETE FROM landscapeRecord WHERE id = ?", 1) { bindString(1, id) }
        notifyQueries(3) { selectAllQueries }
    }
}
