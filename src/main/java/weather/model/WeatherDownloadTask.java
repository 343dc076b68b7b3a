/*
 * Downloads weather JSON for one WeatherRequest, using a URL that Companion.makeUrl builds once in
 * the constructor. Start and finish are reported to the WeatherHost.tasks registry around the base
 * task's own handling. Every log line carries a tag with the instance hash code, which keeps the
 * lines of concurrent tasks apart. A finished download succeeds only when its root is a JSON
 * object holding weather/updateTime with a value that parses as a GMT time; otherwise the task
 * fails with a localized error or, for a bad update time in debug builds, throws.
 */
package weather.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.core.model.data.server.RequestDefaults;
import app.core.Log;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Features;
import rs.lib.mp.RsError;
import rs.lib.mp.collection.KeyValueMap;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.util.CacheBuster;

public final class WeatherDownloadTask extends JsonDownloadTask {
    public static final Companion companion = new Companion();
    private final WeatherRequest request;
    private final String tag;

    public WeatherDownloadTask(WeatherRequest request) {
        super(Companion.buildUrl(companion, request));
        this.request = request;
        setManual(request.manual);
        this.tag = "WeatherDownloadTask@" + hashCode();
    }

    @Override
    protected void doJsonComplete() {
        log("doJsonComplete()");
        JsonElement json = getJson();
        if (json == null) {
            throw new IllegalStateException("Required value was null.");
        }
        JsonElement joRoot = json;
        if (!(joRoot instanceof JsonObject)) {
            ErrorReporter.Companion.report(new IllegalStateException("Not a json object"));
            errorFinish(new RsError("error", Localizer.get("Error"), "Not a json object"));
            return;
        }
        JsonElement weatherJe = JsonUtil.getElementByPath(JsonElementKt.getJsonObject(joRoot), "weather/updateTime");
        String updateTimeString = JsonUtil.getString(weatherJe, "value");
        long updateTime = TimeUtils.parseGmt(updateTimeString);
        // The raw update time text and the URL are attached to the reporter first. Debug builds
        // then throw; other builds report the exception and fail with Update error.
        if (TimeUtils.isUnset(updateTime)) {
            ErrorReporter.Companion reporter = ErrorReporter.Companion;
            reporter.setString("updateTimeString", updateTimeString);
            reporter.setString("url", getUrl());
            IllegalStateException exception = new IllegalStateException("updateTime missing");
            if (Features.isDebug) {
                throw exception;
            } else {
                reporter.report(exception);
                errorFinish(new RsError("error", Localizer.get("Update error")));
                return;
            }
        }
        done();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        log("doFinish()");
        super.doFinish(e);
        WeatherHost.tasks.onTaskFinish(this);
    }

    @Override
    protected void doStart() {
        log("doStart(), url=" + getUrl());
        WeatherHost.tasks.onTaskStart(this);
        super.doStart();
    }

    @Override
    protected void log(String message) {
        Log.info(this.tag + "::" + message);
    }

    public final WeatherRequest getRequest() {
        return this.request;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the query in a fixed order: request and location, then optional provider and
         * station, request params plus force_update and no_cache, default params, version,
         * background, citem, output=json&format=2, manual, and finally the endpoint suffix. For
         * example, request current at location L with provider p, and nothing else set, gives
         * <server>?request=current&location=L&provider=p&output=json&format=2 followed by the
         * suffix. Values are appended without encoding.
         */
        private final String makeUrl(WeatherRequest value) {
            // A locationId of exactly gn: is reported, but the URL is still built with it.
            if (Intrinsics.areEqual(value.getLocationId(), "gn:")) {
                ErrorReporter.Companion reporter = ErrorReporter.Companion;
                reporter.setString("locationId", value.getLocationId());
                reporter.report(new IllegalArgumentException("unexpected locationId"));
            }
            String url = RequestDefaults.ApiEndpoints.getServerUrl() + "?";
            String url2 = url + "request=" + value.getRequestId();
            String url3 = url2 + "&location=" + value.getLocationId();
            if (value.getProviderId() != null) {
                url3 = url3 + "&provider=" + value.getProviderId();
            }
            if (value.getStationId() != null) {
                url3 = url3 + "&station=" + value.getStationId();
            }
            // Request params are copied into a HashMap, so their order in the URL is not fixed.
            // no_cache gets a fresh cache-busting value each time a URL is built.
            Map<String, String> params = new HashMap<>();
            params.putAll(value.params);
            if (value.isForceUpdate()) {
                params.put("force_update", "true");
            }
            if (value.isNoCache()) {
                params.put("no_cache", CacheBuster.create());
            }
            for (Map.Entry<String, String> param : params.entrySet()) {
                url3 = url3 + "&" + param.getKey() + "=" + param.getValue();
            }
            KeyValueMap<String, String> defaultParams = RequestDefaults.defaultParams;
            Iterator<String> keyIterator = defaultParams.keys().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String paramValue = defaultParams.get(key);
                // A parameter without a value is appended as a bare flag
                if (paramValue != null) {
                    url3 = url3 + "&" + key + "=" + paramValue;
                } else {
                    url3 = url3 + "&" + key;
                }
            }
            // A version of 0 adds no version parameter.
            int versionId = RequestDefaults.version;
            if (versionId != 0) {
                url3 = url3 + "&version=" + versionId;
            }
            // background and manual are bare flags with no value.
            if (value.background) {
                url3 = url3 + "&background";
            }
            String clientItem = value.clientItem;
            if (clientItem != null) {
                url3 = url3 + "&citem=" + clientItem;
            }
            String url4 = url3 + "&output=json&format=2";
            String url5 = value.manual ? url4 + "&manual" : url4;
            return url5 + RequestDefaults.ApiEndpoints.getUrlSuffix();
        }

        public static final String buildUrl(Companion instance, WeatherRequest request) {
            return instance.makeUrl(request);
        }
    }
}
