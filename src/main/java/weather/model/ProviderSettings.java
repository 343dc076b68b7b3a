/*
 * Records which weather provider serves each request id and tells the host whenever a provider
 * choice actually changes. Factory.create builds an instance from JSON and returns null when the
 * JSON is null or lacks firstHomeId; the missing-id case is also reported along with the JSON
 * text. restoreState then fills the current and forecast ids. writeProviderIds writes the same
 * three keys that create and readProviderIds read, so the settings round-trip through JSON.
 */
package weather.model;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.json.JsonUtil;

public final class ProviderSettings {
    public static final Factory factory = new Factory();
    /**
     * Provider id per request id. Only the current and forecast entries are read from or written
     * to JSON, and an entry that was never set reads as null.
     */
    private final HashMap<String, String> providerIds;
    private final WeatherHost host;
    private final String firstHomeId;

    /**
     * A null firstHomeId throws IllegalStateException, so every constructed instance has one.
     */
    public ProviderSettings(WeatherHost host, String firstHomeId) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.providerIds = new HashMap<>();
        if (firstHomeId != null) {
            this.host = host;
            this.firstHomeId = firstHomeId;
            return;
        }
        throw new IllegalStateException("firstHomeId is null");
    }

    private final void notifyHostChanged() {
        this.host.onSettingsChange();
    }

    private final void readProviderIds(JsonObject src) {
        this.providerIds.put("current", JsonUtil.getString(src, "currentProviderId"));
        this.providerIds.put("forecast", JsonUtil.getString(src, "forecastProviderId"));
    }

    public static final void restoreState(ProviderSettings self, JsonObject src) {
        self.readProviderIds(src);
    }

    public final String getFirstHomeId() {
        return this.firstHomeId;
    }

    /**
     * An id not in WeatherRequest.requestIds throws IllegalStateException; a known id that was
     * never set returns null.
     */
    public final String getProviderId(String requestId) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        if (WeatherRequest.requestIds.contains(requestId)) {
            return this.providerIds.get(requestId);
        }
        throw new IllegalStateException("Unexpected requestId=" + requestId);
    }

    /**
     * Setting the same value again, null included, neither stores nor notifies. For example,
     * changing forecast from a to b calls onSettingsChange once, and setting b again calls it no
     * more.
     */
    public final void setProviderId(String requestId, String id) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        if (WeatherRequest.requestIds.contains(requestId)) {
            if (Intrinsics.areEqual(getProviderId(requestId), id)) {
                return;
            }
            this.providerIds.put(requestId, id);
            notifyHostChanged();
            return;
        }
        throw new IllegalStateException("Unexpected requestId=" + requestId);
    }

    /**
     * Takes currentProviderId and forecastProviderId from the current and forecast entries, after
     * firstHomeId.
     */
    public final void writeProviderIds(Map<String, JsonElement> jo) {
        Intrinsics.checkNotNullParameter(jo, "map");
        String str = this.firstHomeId;
        if (str != null) {
            JsonUtil.putString(jo, "firstHomeId", str);
            JsonUtil.putString(jo, "currentProviderId", this.providerIds.get("current"));
            JsonUtil.putString(jo, "forecastProviderId", this.providerIds.get("forecast"));
            return;
        }
        throw new IllegalStateException("myFirstHomeId is null");
    }

    public static final class Factory {
        private Factory() {
        }

        public final ProviderSettings create(WeatherHost host, JsonObject json) {
            Intrinsics.checkNotNullParameter(host, "host");
            if (json == null) {
                return null;
            }
            String firstHomeId = JsonUtil.getString(json, "firstHomeId");
            if (firstHomeId == null) {
                ErrorReporter.Companion reporter = ErrorReporter.Companion;
                reporter.setString("json", JsonUtil.toJsonString(json));
                reporter.report(new IllegalStateException("firstHomeId missing"));
                return null;
            }
            ProviderSettings self = new ProviderSettings(host, firstHomeId);
            ProviderSettings.restoreState(self, json);
            return self;
        }
    }
}
