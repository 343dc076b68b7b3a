/*
 * Supplies the background TimeSource from TimeSources as an arity-zero Kotlin function, so
 * ThreadBoundDispatcher can hand the singleton to a lazy holder that resolves it on first use.
 */
package app.dispatch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.TimeSources;
import rs.lib.mp.time.TimeSource;

final class BackgroundTimeProvider extends Lambda<TimeSource> implements Function0<TimeSource> {
    public static final BackgroundTimeProvider instance = new BackgroundTimeProvider();

    @Override
    public final TimeSource invoke() {
        return TimeSources.getBackgroundTimeSource();
    }

    BackgroundTimeProvider() {
        super(0);
    }
}
