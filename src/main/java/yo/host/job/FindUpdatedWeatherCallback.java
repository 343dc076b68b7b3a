/*
 * Completes a ManualTask for one weather request id of "#home" once that weather is known to be
 * fresh. It finishes immediately when the found record is updated or a matching load is already
 * running. Otherwise it starts a background WeatherLoadTask whose finish listener,
 * WeatherTaskFinishCallback, completes the task.
 */
package yo.host.job;

import app.core.Log;

import weather.model.WeatherHost;
import weather.model.WeatherLoadTask;
import weather.model.WeatherRequest;
import weather.model.record.WeatherRecord;

import rs.lib.mp.task.ManualTask;

import yo.host.Host;
import yo.lib.mp.model.location.LocationManager;

class FindUpdatedWeatherCallback
implements WeatherRecord.Callback {
    final String requestId;
    final ManualTask task;

    FindUpdatedWeatherCallback(DownloadGeoLocationInfoJobService downloadGeoLocationInfoJobService, String requestId, ManualTask task) {
        this.requestId = requestId;
        this.task = task;
    }

    @Override
    public void onResult(WeatherRecord record) {
        if (LocationManager.isDebug) {
            String message = "DownloadGeoLocationJobService, findUpdatedWeather, callback(), request=" + this.requestId + ", record: ";
            message = message + (record != null ? "updated=" + record.isUpdated() + ", location=" + record.getLocationId() : "null");
            Log.info(message);
            Log.info("request=" + this.requestId + ", good weather record not found, instantly update weather");
        }
        // A fresh record needs no download.
        if (record != null && record.isUpdated()) {
            this.task.done();
            return;
        }
        WeatherRequest weatherRequest = Host.geti().getModel().getLocationManager().createWeatherRequest("#home", this.requestId);
        weatherRequest.background = true;
        weatherRequest.clientItem = "geoJob_s";
        // An in-flight load for the same ids ends the task without waiting for that load.
        if (WeatherHost.isLoading("#home", this.requestId, weatherRequest.getResolvedId())) {
            this.task.done();
            return;
        }
        WeatherLoadTask weatherTask = new WeatherLoadTask(weatherRequest);
        weatherTask.setName(weatherTask.getName() + ", from DownloadGeoLocationInfoJobService");
        // The listener reads this callback's task field to call done() when the load finishes.
        weatherTask.onFinishSignal.add(new WeatherTaskFinishCallback(this));
        weatherTask.start();
    }
}
