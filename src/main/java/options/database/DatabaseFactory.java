/*
 * Opens an SQLDelight Android SQLite driver for a given schema and database name, using the
 * application context held by AppContext.
 */
package options.database;

import com.squareup.sqldelight.android.AndroidSqliteDriver;
import com.squareup.sqldelight.db.SqlDriver;

import rs.lib.mp.AppContext;

public final class DatabaseFactory {
    public final SqlDriver createDatabase(SqlDriver.Schema schema, String dbName) {
        return new AndroidSqliteDriver(schema, AppContext.instance.getContext(), dbName);
    }
}
