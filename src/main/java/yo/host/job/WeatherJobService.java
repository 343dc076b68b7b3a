/*
 * Runs as an Android JobService that loads weather in the background for the locationId and
 * requestId stored in the job extras. handleStartJob validates the extras and skips loading when
 * the cached record is already updated. For a geolocated "#home" that check runs asynchronously
 * through findUpdatedWeather. Otherwise loadWeather starts a WeatherLoadTask, delayed when
 * background weather is limited and the screen is off. Jobs enter jobItems only inside
 * loadWeather; early exits call jobFinished directly. Loads complete through onJobFinished, which
 * waits for Host.whenWorkFinished.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.util.HashMap;

import kotlin.Unit;

import app.core.Log;
import app.core.platform.device.MemoryMonitor;

import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;

import weather.model.WeatherHost;
import weather.model.WeatherLoadTask;
import weather.model.WeatherRequest;
import weather.model.record.WeatherRecord;

import yo.host.Host;
import yo.host.config.HostConfig;
import yo.lib.mp.model.location.LocationManager;

@TargetApi(value=21)
public class WeatherJobService
extends JobService {
    /**
     * Entries are created only after loadWeather's isLoading check, so jobs that end earlier leave
     * onStopJob nothing to cancel.
     */
    private HashMap<Integer, WeatherJobItem> jobItems = new HashMap();

    /**
     * Called back from findUpdatedWeather. A fresh record ends the job without a reschedule.
     */
    private void onLocationChecked(JobParameters jobParameters, String locationId, String requestId, String clientItem, WeatherRecord record) {
        if (record != null && record.isUpdated()) {
            this.jobFinished(jobParameters, false);
            return;
        }
        this.loadWeather(jobParameters, locationId, requestId, clientItem);
    }

    private void runOnStartJob(JobParameters jobParameters) {
        this.handleStartJob(jobParameters);
    }

    /**
     * Returns null in place of a Kotlin Unit for the lambda.
     */
    private Unit onWorkFinished(WeatherJobItem weatherJobItem, boolean needsReschedule) {
        this.jobFinished(weatherJobItem.parameters, needsReschedule);
        return null;
    }

    private void loadWeather(JobParameters jobParameters, final String locationId, String requestId, String clientItem) {
        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        final int jobId = jobParameters.getJobId();
        WeatherRequest weatherRequest = locationManager.createWeatherRequest(locationId, requestId);
        boolean loading = WeatherHost.isLoading(locationId, requestId, weatherRequest.getResolvedId());
        Log.info("WeatherJobService.loadWeather(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", loading=" + loading);
        // Another load for the same ids is already running, so this job ends without waiting for
        // it or rescheduling.
        if (loading) {
            this.jobFinished(jobParameters, false);
            return;
        }
        final WeatherJobItem weatherJobItem = new WeatherJobItem();
        weatherJobItem.parameters = jobParameters;
        this.jobItems.put(jobId, weatherJobItem);
        weatherRequest.background = true;
        weatherRequest.clientItem = clientItem + "_s";
        WeatherRecord record = WeatherHost.getInstance().findRecord(weatherRequest, false);
        String resolvedId = weatherRequest.getResolvedId();
        // The record's resolved id stands in when the request has none, so the limit check below
        // has an id to test.
        if (resolvedId == null && record != null) {
            resolvedId = record.getResolvedId();
        }
        HostConfig config = Host.geti().getConfig();
        // The delay applies only when the config limits this resolved id, the host limit is
        // enabled and the device is not interactive. Its length comes from
        // "limit_background_weather_delay_ms".
        if (config.isBackgroundWeatherLimited(resolvedId) && Host.geti().isBackgroundLimitEnabled()) {
            boolean isScreenOff = !MemoryMonitor.isInteractive(this.getApplicationContext());
            Log.info("WeatherJobService.isScreenOff=" + isScreenOff);
            if (isScreenOff) {
                weatherRequest.downloadDelay = config.getLong("limit_background_weather_delay_ms");
                Log.info("WeatherJobService.downloadDelay=" + weatherRequest.downloadDelay + ", clientItem=" + clientItem);
            }
        }
        WeatherLoadTask task = new WeatherLoadTask(weatherRequest);
        weatherJobItem.task = task;
        task.setName(task.getName() + ", from WeatherJobService");
        task.onFinishSignal.add(new EventListener<Event>(){

            @Override
            public void onEvent(Event event) {
                LoadTask loadTask = ((TaskEvent)event).getTask();
                loadTask.getError();
                loadTask.onFinishSignal.remove(this);
                // Cancellation comes from onStopJob, which already removed the item.
                if (loadTask.isCancelled()) {
                    return;
                }
                // Any load error asks the system to run the job again.
                boolean needsReschedule = loadTask.getError() != null;
                WeatherJobService.this.onJobFinished(jobId, needsReschedule);
            }
        });
        task.start();
    }

    private void onJobFinished(final int jobId, final boolean needsReschedule) {
        final WeatherJobItem weatherJobItem = this.jobItems.remove(jobId);
        if (weatherJobItem == null) {
            // No item means onStopJob removed it. The full log text is attached to the error.
            Log.error("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId + ", log...\n" + Log.getLogText());
            return;
        }
        Host.geti().whenWorkFinished(() -> onWorkFinished(weatherJobItem, needsReschedule));
    }

    public void handleStartJob(JobParameters jobParameters) {
        int jobId = jobParameters.getJobId();
        PersistableBundle extras = jobParameters.getExtras();
        try {
            // After rescheduling, execution continues; an empty bundle gives a null locationId,
            // which ends the job below.
            if (extras.isEmpty()) {
                Log.error("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
                Host.geti().getJobController().rescheduleJobs();
            }
        }
        catch (NullPointerException e) {
            Log.error("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()", "skip and rescheduleJobs()");
            Host.geti().getJobController().rescheduleJobs();
        }
        String locationId;
        String requestId;
        String clientItem;
        try {
            locationId = extras.getString("locationId");
            requestId = extras.getString("requestId");
            clientItem = extras.getString("clientItem");
        }
        catch (NullPointerException e) {
            Log.error("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Log.getLogText() + "\ncaused by...\n" + ThrowableUtil.getStackTraceText(e));
            Host.geti().getJobController().rescheduleJobs();
            this.jobFinished(jobParameters, false);
            return;
        }
        if (locationId == null) {
            Log.error("Jobs.WeatherJobService.onStartJob(), locationId=null", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Log.getLogText());
            Host.geti().getJobController().rescheduleJobs();
            this.jobFinished(jobParameters, false);
            return;
        }
        if (requestId == null) {
            // These two cases throw instead of calling jobFinished.
            throw new RuntimeException("requestId is null, locationId=" + locationId);
        }
        if (Host.geti().getModel().getLocationManager().resolveId(locationId) == null) {
            throw new RuntimeException("resolvedId is null, locationId=" + locationId);
        }
        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        WeatherRequest weatherRequest = locationManager.createWeatherRequest(locationId, requestId);
        // A geolocated home is checked asynchronously through findUpdatedWeather, while other
        // locations are checked against the cached record right here.
        if ("#home".equals(locationId) && locationManager.isGeoLocationEnabled()) {
            locationManager.findUpdatedWeather(true, requestId, record -> onLocationChecked(jobParameters, locationId, requestId, clientItem, record));
            return;
        }
        WeatherRecord record = WeatherHost.getInstance().findRecord(weatherRequest, false);
        if (record != null && record.isUpdated()) {
            this.jobFinished(jobParameters, false);
            return;
        }
        this.loadWeather(jobParameters, locationId, requestId, clientItem);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        jobParameters.getJobId();
        Host.geti().runWhenReady(() -> runOnStartJob(jobParameters));
        // True means jobFinished is called later, on one of the paths above.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LoadTask task;
        int jobId = jobParameters.getJobId();
        WeatherJobItem weatherJobItem = this.jobItems.remove(jobId);
        if (weatherJobItem != null && (task = weatherJobItem.task) != null) {
            task.cancel();
        }
        // Returning false asks the system not to reschedule a stopped job.
        return false;
    }

    /**
     * Holds the parameters needed for jobFinished and the task that onStopJob cancels.
     */
    private static class WeatherJobItem {
        public JobParameters parameters;
        public WeatherLoadTask task;
    }

}
