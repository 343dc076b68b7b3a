/*
 * Supplies the function that OptionsDatabaseHolder wraps in a Kotlin lazy, so options.db is opened
 * on the first getOptions call and again after each reopen. Every invoke builds a new driver and
 * database.
 */
package options.database;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.database.OptionsDatabase;

final class OptionsDatabaseInitializer extends Lambda<OptionsDatabase> implements Function0<OptionsDatabase> {
    public static final OptionsDatabaseInitializer instance = new OptionsDatabaseInitializer();

    OptionsDatabaseInitializer() {
        super(0);
    }

    @Override
    public final OptionsDatabase invoke() {
        DatabaseFactory databaseFactory = new DatabaseFactory();
        OptionsDatabase.Companion companion = OptionsDatabase.Companion;
        return companion.invoke(databaseFactory.createDatabase(companion.getSchema(), "options.db"));
    }
}
