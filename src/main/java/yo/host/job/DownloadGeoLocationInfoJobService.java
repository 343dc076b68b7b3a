/*
 * Runs as an Android JobService that takes coordinates from the job extras and downloads location
 * info in the background. On success it passes that info to GoogleGeoLocationMonitor, then
 * refreshes current and/or forecast weather for "#home" before reporting completion. Each running
 * job is kept in jobItems by job id. onStopJob removes the item and cancels its task, while normal
 * completion goes through onJobFinished, which removes the item and waits for
 * Host.whenWorkFinished before calling jobFinished. onStartJob defers the work through
 * Host.runWhenReady.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.util.HashMap;

import kotlin.Unit;

import app.core.Log;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.ManualTask;
import rs.lib.mp.task.TaskEvent;

import yo.host.Host;
import yo.host.geolocation.GoogleGeoLocationMonitor;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;
import yo.lib.mp.model.location.LocationManager;

@TargetApi(value=21)
public class DownloadGeoLocationInfoJobService extends JobService {
    /**
     * An entry exists from startGeoJob until either onJobFinished or onStopJob removes it.
     * Whichever path runs second finds no item.
     */
    private HashMap<Integer, JobItem> jobItems = new HashMap();

    private void runOnStartJob(JobParameters jobParameters) {
        this.startGeoJob(jobParameters);
    }

    /**
     * Returns null in place of a Kotlin Unit for the lambda. needsReschedule asks the system to
     * run the job again.
     */
    private Unit onWorkFinished(boolean needsReschedule, JobItem jobItem) {
        Log.info("DownloadGeoLocationInfoJobService, Host.onWorkFinished(), needsReschedule=" + needsReschedule);
        this.jobFinished(jobItem.parameters, needsReschedule);
        return null;
    }

    private void onJobFinished(final int jobId, final boolean needsReschedule) {
        // A missing item means onStopJob already handled the job, so only an error is logged and
        // jobFinished is not called.
        final JobItem jobItem = this.jobItems.remove(jobId);
        if (jobItem == null) {
            Log.error("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        Log.info("DownloadGeoLocationInfoJobService, Waiting for Host to finish work");
        // jobFinished is held back until the Host reports its outstanding work done.
        Host.geti().whenWorkFinished(() -> onWorkFinished(needsReschedule, jobItem));
    }

    /**
     * The ManualTask is started at once and stays running until FindUpdatedWeatherCallback calls
     * done(). Adding it to a CompositeTask therefore makes the composite wait for that weather
     * check or load.
     */
    private ManualTask createWeatherTask(String requestId) {
        ManualTask weatherTask = new ManualTask();
        weatherTask.start();
        Host.geti().getModel().getLocationManager().findUpdatedWeather(false, requestId, new FindUpdatedWeatherCallback(this, requestId, weatherTask));
        return weatherTask;
    }

    public void startGeoJob(final JobParameters jobParameters) {
        final int jobId = jobParameters.getJobId();
        final PersistableBundle extras = jobParameters.getExtras();
        double lat;
        double lon;
        // The override replaces only latitude and longitude; altitude and accuracy still come from
        // the extras.
        if (!GoogleGeoLocationMonitor.overrideLocation) {
            lat = extras.getDouble("latitude");
            lon = extras.getDouble("longitude");
        } else {
            lat = GoogleGeoLocationMonitor.overrideLatitude;
            lon = GoogleGeoLocationMonitor.overrideLongitude;
        }
        final double latitude = lat;
        final double longitude = lon;
        final double altitude = extras.getDouble("altitude");
        final float accuracy = (float)extras.getDouble("accuracy");
        final String clientItem = extras.getString("clientItem");
        // A missing key reads as 0.0, not NaN, so this catches only NaN values actually stored.
        // The throw happens before any job item is registered.
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            throw new RuntimeException("lat or lon is wrong, lat=" + latitude + ", lon=" + longitude);
        }
        final JobItem jobItem = new JobItem();
        jobItem.parameters = jobParameters;
        this.jobItems.put(jobId, jobItem);
        final LocationManager locationManager = Host.geti().getModel().getLocationManager();
        final LocationInfoRequest locationRequest = new LocationInfoRequest(null);
        // The request takes float coordinates, while the double values are kept for
        // onLocationInfoKnown.
        locationRequest.setLatLon((float)latitude, (float)longitude);
        locationRequest.background = true;
        locationRequest.clientItem = clientItem;
        // A missing clientItem is reported but the job still runs with a null clientItem.
        if (clientItem == null) {
            ErrorReporter.report(new IllegalStateException("clientItem missing"));
        }
        final LocationInfoDownloadTask task = new LocationInfoDownloadTask(locationRequest);
        jobItem.task = task;
        task.setName(task.getName() + ", from DownloadGeoLocationInfoJobService");
        EventListener<Event> eventListener = new EventListener<Event>(){

            private void onTaskFinished(LocationInfoDownloadTask finishedTask, int finishedJobId, TaskEvent finishEvent) {
                // Only the location download task is checked, so a failed weather refresh does not
                // by itself request a reschedule.
                boolean needsReschedule = finishedTask.getError() != null;
                DownloadGeoLocationInfoJobService.this.onJobFinished(finishedJobId, needsReschedule);
            }

            @Override
            public void onEvent(Event event) {
                Log.info("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) {
                    Log.info("error=" + task.getError());
                }
                // The listener detaches so it handles the finish signal once.
                task.onFinishSignal.remove(this);
                if (task.isCancelled()) {
                    // Cancellation comes from onStopJob, which already removed the item.
                    return;
                }
                if (task.isSuccess()) {
                    LocationInfo info = task.getInfo();
                    ((GoogleGeoLocationMonitor)locationManager.getGeoLocationMonitor()).onLocationInfoKnown(latitude, longitude, altitude, accuracy, info);
                    CompositeTask compositeTask = new CompositeTask();
                    compositeTask.setName("geojob.compositeTask.weather");
                    JobController jobController = Host.geti().getJobController();
                    // Each weather kind is added only when the JobController enables it.
                    if (jobController.isCurrentWeatherEnabled()) {
                        compositeTask.add(DownloadGeoLocationInfoJobService.this.createWeatherTask("current"));
                    }
                    if (jobController.isForecastEnabled()) {
                        compositeTask.add(DownloadGeoLocationInfoJobService.this.createWeatherTask("forecast"));
                    }
                    compositeTask.onFinishCallback = compositeEvent -> onTaskFinished(task, jobId, compositeEvent);
                    compositeTask.start();
                    return;
                }
                // The download ended without success or cancellation, so the job asks to be
                // rescheduled.
                DownloadGeoLocationInfoJobService.this.onJobFinished(jobId, true);
            }
        };
        task.onFinishSignal.add(eventListener);
        Log.info("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.info("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobParameters.getJobId());
        Host.geti().runWhenReady(() -> runOnStartJob(jobParameters));
        // Returning true tells the system the work continues after this method, so jobFinished
        // must be called later.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LoadTask task;
        Log.info("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + jobParameters.getJobId());
        int jobId = jobParameters.getJobId();
        JobItem jobItem = this.jobItems.remove(jobId);
        if (jobItem != null && (task = jobItem.task) != null) {
            task.cancel();
        }
        // Returning false asks the system not to reschedule a stopped job.
        return false;
    }

    /**
     * Holds the parameters needed for jobFinished and the task that onStopJob cancels.
     */
    private static class JobItem {
        public JobParameters parameters;
        public LocationInfoDownloadTask task;
    }

}
