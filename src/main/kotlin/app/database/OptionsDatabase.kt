/*
 * Opens the options database over one SqlDriver that both query classes share, so both work on the
 * same database. Schema creates both tables at version 1, and invoke lets callers write
 * OptionsDatabase(driver) while the constructor stays private.
 */
package app.database

import com.squareup.sqldelight.db.SqlDriver

/**
 * The options database on SQLDelight's runtime, as its Gradle plugin would generate it: the
 * landscape records (LandscapeQueries) and the appdata file entities (FileEntity).
 */
class OptionsDatabase private constructor(driver: SqlDriver) {
    val landscapeQueries = LandscapeQueries(driver)
    val fileEntityQueries = FileEntityQueries(driver)

    companion object {
        val Schema: SqlDriver.Schema = object : SqlDriver.Schema {
            override val version = 1

            override fun create(driver: SqlDriver) {
                // The positional INSERT and the index reads in LandscapeQueries rely on this
                // column order. The DEFAULT 0 values apply only to inserts that leave a column
                // out.
                driver.execute(null, """
                    CREATE TABLE landscapeRecord (
                        id TEXT NOT NULL PRIMARY KEY,
                        isNew INTEGER NOT NULL DEFAULT 0,
                        isNotified INTEGER NOT NULL DEFAULT 0,
                        likeStatus INTEGER NOT NULL DEFAULT 0,
                        isRedownloadPending INTEGER NOT NULL DEFAULT 0,
                        timestamp INTEGER,
                        orientationInfoPortrait TEXT,
                        orientationInfoLandscape TEXT,
                        filesExpirationGmt INTEGER NOT NULL DEFAULT 0,
                        trialDaysCounter INTEGER NOT NULL DEFAULT 0,
                        isTrialDayNotificationPending INTEGER NOT NULL DEFAULT 0,
                        trialTimestamp INTEGER NOT NULL DEFAULT 0,
                        serverLandscapeInfo TEXT
                    )""".trimIndent(), 0)
                // path as primary key makes insertOrReplace overwrite by path.
                driver.execute(null, """
                    CREATE TABLE fileEntity (
                        path TEXT NOT NULL PRIMARY KEY,
                        expiration TEXT NOT NULL
                    )""".trimIndent(), 0)
            }

            override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
            }
        }

        operator fun invoke(driver: SqlDriver) = OptionsDatabase(driver)
    }
}
