/*
 * Holds a weather snapshot set by the user, together with its observation time and how long it
 * stays valid: 900000 ms, or 15 minutes, unless changed. reset, isExpired, setOvercast and
 * copyFrom assert that they run on the thread controller captured at construction, which is the
 * current controller or otherwise the main one. Of the data-changing methods, only reset calls
 * markChanged, which raises the dirty flag and dispatches the change signal. setOvercast, copyFrom
 * and load change data silently, and the dirty flag is cleared only through setDirty.
 */
package weather.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.core.model.data.weather.conditions.Precipitation;
import app.core.model.data.weather.conditions.WeatherConditions;
import rs.lib.mp.Threads;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.TimeUtils;

public final class UserWeather {
    private final Signal<UserWeather> changeSignal;
    private final ThreadController clock;
    private boolean dirty;
    private long expirationAgeMs;
    public long observedTime;
    public final WeatherSnapshot weatherData;

    public UserWeather() {
        ThreadController controller = Threads.getCurrentController();
        this.clock = controller == null ? Threads.getMainController() : controller;
        this.changeSignal = new Signal<>();
        this.weatherData = new WeatherSnapshot();
        this.expirationAgeMs = 900000L;
        this.weatherData.reset();
    }

    public final void markChanged() {
        this.dirty = true;
        this.changeSignal.dispatch(this);
    }

    public final void reset() {
        this.clock.assertThread();
        this.observedTime = 0L;
        setExpirationAge(900000L);
        this.weatherData.reset();
        markChanged();
    }

    /**
     * Writes weather, gmtObserved and expirationAgeMs, the same keys that load reads back.
     */
    private final void writeJson(Map<String, JsonElement> map) {
        Map<String, JsonElement> wJson = new LinkedHashMap<>();
        this.weatherData.writeJson(wJson);
        map.put("weather", new JsonObject(wJson));
        JsonUtil.putString(map, "gmtObserved", TimeUtils.formatGmt(this.observedTime));
        JsonUtil.putLong(map, "expirationAgeMs", this.expirationAgeMs);
    }

    public final Signal<UserWeather> getChangeSignal() {
        return this.changeSignal;
    }

    /**
     * Expired when no observation time is set, or when the current time is past observedTime plus
     * the expiration age. For example, weather observed at t with the default age is fresh up to
     * t+900000 ms inclusive and expired one millisecond later.
     */
    public final boolean isExpired() {
        this.clock.assertThread();
        boolean unset = TimeUtils.isUnset(this.observedTime);
        if (!unset) {
            if (TimeUtils.now() <= this.observedTime + this.expirationAgeMs) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    /**
     * A missing weather key hands null to readJson, and a missing expirationAgeMs falls back to
     * 900000. Nothing is signalled or marked dirty.
     */
    public final void load(JsonObject json) {
        Intrinsics.checkNotNullParameter(json, "json");
        WeatherSnapshot weatherSnapshot = this.weatherData;
        JsonElement element = json.get("weather");
        weatherSnapshot.readJson(element != null ? JsonElementKt.getJsonObject(element) : null);
        this.observedTime = TimeUtils.parseGmt(JsonUtil.getString(json, "gmtObserved"));
        setExpirationAge(JsonUtil.getLong(json, "expirationAgeMs", 900000L));
    }

    /**
     * Both branches start from cleared conditions. Overcast sets the clouds to overcast and rain
     * with no intensity; otherwise thunder is turned off and precipitation set to no, leaving the
     * clouds as cleared. Either way, the observation time becomes now, which restarts the
     * expiration window.
     */
    public final void setOvercast(boolean value) {
        this.clock.assertThread();
        WeatherConditions weatherConditions = this.weatherData.conditions;
        weatherConditions.clear();
        if (value) {
            weatherConditions.clouds.setValue("overcast");
            Precipitation precipitation = weatherConditions.precipitation;
            precipitation.clear();
            precipitation.mode = "rain";
            precipitation.intensity = null;
        } else {
            weatherConditions.thunder.setValue(false);
            Precipitation precipitation = weatherConditions.precipitation;
            precipitation.clear();
            precipitation.mode = "no";
            precipitation.intensity = null;
        }
        this.observedTime = TimeUtils.now();
    }

    /**
     * Copies the time, the expiration age and the snapshot, leaving this instance's signal and
     * dirty flag untouched.
     */
    public final void copyFrom(UserWeather userWeather) {
        Intrinsics.checkNotNullParameter(userWeather, "userWeather");
        this.clock.assertThread();
        this.observedTime = userWeather.observedTime;
        setExpirationAge(userWeather.expirationAgeMs);
        this.weatherData.copyFrom(userWeather.weatherData);
    }

    public final void setExpirationAge(long ageMs) {
        if (this.expirationAgeMs == ageMs) {
            return;
        }
        this.expirationAgeMs = ageMs;
    }

    public final void setDirty(boolean value) {
        this.dirty = value;
    }

    public final JsonObject toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        writeJson(map);
        return new JsonObject(map);
    }
}
