/*
 * Reads and writes fileEntity rows through the driver it is given, and each write tells the live
 * selectAll queries to re-run.
 */
package app.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * The queries of the fileEntity table.
 */
class FileEntityQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    private val selectAllQueries = copyOnWriteList()

    /**
     * Both columns are NOT NULL, so the !! reads hold for rows this schema made.
     */
    fun selectAll(): Query<FileEntity> =
        Query(4, selectAllQueries, driver, "FileEntity.sq", "selectAll", "SELECT * FROM fileEntity") { c ->
            FileEntity(c.getString(0)!!, c.getString(1)!!)
        }

    fun insertOrReplace(path: String, expiration: String) {
        driver.execute(5, "INSERT OR REPLACE INTO fileEntity VALUES (?, ?)", 2) {
            bindString(1, path)
            bindString(2, expiration)
        }
        // Without this, observers of selectAll would keep stale results.
        notifyQueries(5) { selectAllQueries }
    }
}
