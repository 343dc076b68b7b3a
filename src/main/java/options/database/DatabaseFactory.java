package options.database;

import f.c.a.j.d;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.AppContext;

public final class DatabaseFactory {
    /**
     * Opens a database driver for the schema on the app context; schema and dbName must not be
     * null.
     */
    public final f.c.a.k.b createDatabase(f.c.a.k.b.b_2 schema, String dbName) {
        Intrinsics.f(schema, "schema");
        Intrinsics.f(dbName, "dbName");
        return new d(schema, AppContext.instance.getContext(), dbName, null, null, 0, false, 120, null);
    }
}
