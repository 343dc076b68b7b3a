package options.database;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.database.OptionsDatabase;

public final class OptionsDatabaseHolder {
    /**
     * Singleton whose options database is built on the first getOptions call, not when the class
     * loads.
     */
    public static final OptionsDatabaseHolder instance;
    private static Lazy<OptionsDatabase> optionsLazy;

    static {
        instance = new OptionsDatabaseHolder();
        optionsLazy = LazyKt.lazy(OptionsDatabaseInitializer.instance);
    }

    private OptionsDatabaseHolder() {
    }

    /**
     * Lets the next getOptions call open options.db anew, as a new app process does: tests run
     * many app starts in one process.
     */
    public static void reopen() {
        optionsLazy = LazyKt.lazy(OptionsDatabaseInitializer.instance);
    }

    public final OptionsDatabase getOptions() {
        // The first call opens options.db through OptionsDatabaseInitializer, and later calls
        // return the same instance.
        return optionsLazy.getValue();
    }
}
