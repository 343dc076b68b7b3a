/*
 * Supplies the main TimeSource from TimeSources as an arity-zero Kotlin function;
 * ThreadBoundDispatcher wraps the singleton in a lazy holder that fetches it on first call.
 */
package app.dispatch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.TimeSources;
import rs.lib.mp.time.TimeSource;

final class MainTimeProvider extends Lambda<TimeSource> implements Function0<TimeSource> {
    public static final MainTimeProvider instance = new MainTimeProvider();

    @Override
    public final TimeSource invoke() {
        return TimeSources.getMainTimeSource();
    }

    MainTimeProvider() {
        super(0);
    }
}
