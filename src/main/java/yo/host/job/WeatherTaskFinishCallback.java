/*
 * Finish listener for the weather load started by FindUpdatedWeatherCallback: it logs the result,
 * detaches itself, and completes that callback's ManualTask.
 */
package yo.host.job;

import weather.model.WeatherLoadTask;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.TaskEvent;

import app.core.Log;

class WeatherTaskFinishCallback
implements EventListener<Event> {
    final FindUpdatedWeatherCallback findCallback;

    WeatherTaskFinishCallback(FindUpdatedWeatherCallback findUpdatedWeatherCallback) {
        this.findCallback = findUpdatedWeatherCallback;
    }

    @Override
    public void onEvent(Event event) {
        WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
        Log.info("DownloadGeoLocationInfoJobService.onWeatherTaskFinish(), request=" + task.getRequest());
        if (task.getError() != null) {
            Log.info("error=" + task.getError());
        }
        task.onFinishSignal.remove(this);
        // done() is called on error as well, so the geolocation job's composite still finishes and
        // a failed load requests no reschedule.
        this.findCallback.task.done();
    }
}
