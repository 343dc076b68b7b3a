/*
 * Runs as an Android JobService that downloads location info in the background for the id in the
 * "resolvedId" extra. It follows the same lifecycle as the geolocation job: start deferred by
 * Host.runWhenReady, an item kept per job id, cancellation in onStopJob, and jobFinished called
 * only after Host.whenWorkFinished. There is no weather follow-up.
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
import rs.lib.mp.task.LoadTask;

import yo.host.Host;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;

@TargetApi(value=21)
public class DownloadLocationInfoJobService extends JobService {
    /**
     * Entries live from startLocationJob until onJobFinished or onStopJob removes them.
     */
    private HashMap<Integer, JobItem> jobItems = new HashMap();

    private void runOnStartJob(JobParameters jobParameters) {
        this.startLocationJob(jobParameters);
    }

    /**
     * Returns null in place of a Kotlin Unit for the lambda.
     */
    private Unit onWorkFinished(JobItem jobItem, boolean needsReschedule) {
        Log.info("DownloadLocationInfoJobService, Host.onWorkFinished()");
        this.jobFinished(jobItem.parameters, needsReschedule);
        return null;
    }

    private void onJobFinished(final int jobId, final boolean needsReschedule) {
        // No item means onStopJob already removed it and cancelled the task.
        final JobItem jobItem = this.jobItems.remove(jobId);
        if (jobItem == null) {
            Log.error("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        Log.info("DownloadLocationInfoJobService, Waiting for Host to finish work");
        Host.geti().whenWorkFinished(() -> onWorkFinished(jobItem, needsReschedule));
    }

    public void startLocationJob(final JobParameters jobParameters) {
        final int jobId = jobParameters.getJobId();
        final PersistableBundle extras = jobParameters.getExtras();
        // A missing extra yields null, which is passed to the request unchanged.
        String resolvedId = extras.getString("resolvedId");
        String clientItem = extras.getString("clientItem");
        JobItem jobItem = new JobItem();
        jobItem.parameters = jobParameters;
        // The item is registered before the task starts, so both the finish listener and onStopJob
        // can find it.
        this.jobItems.put(jobId, jobItem);
        if (clientItem == null) {
            ErrorReporter.report(new IllegalStateException("clientItem missing"));
        }
        Host.geti().getModel().getLocationManager();
        LocationInfoRequest locationRequest = new LocationInfoRequest(resolvedId);
        locationRequest.background = true;
        // String concatenation gives "null_s" when clientItem is missing.
        locationRequest.clientItem = clientItem + "_s";
        final LocationInfoDownloadTask task = new LocationInfoDownloadTask(locationRequest);
        jobItem.task = task;
        task.setName(task.getName() + ", from DownloadLocationInfoJobService");
        EventListener<Event> eventListener = new EventListener<Event>(){

            @Override
            public void onEvent(Event event) {
                Log.info("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) {
                    Log.info("error=" + task.getError());
                }
                task.onFinishSignal.remove(this);
                if (task.isCancelled()) {
                    // Cancellation comes from onStopJob, which already removed the item.
                    return;
                }
                // Any download error asks the system to run the job again.
                boolean needsReschedule = task.getError() != null;
                DownloadLocationInfoJobService.this.onJobFinished(jobId, needsReschedule);
            }
        };
        task.onFinishSignal.add(eventListener);
        Log.info("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.info("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobParameters.getJobId());
        Host.geti().runWhenReady(() -> runOnStartJob(jobParameters));
        // True means jobFinished is called later, from onWorkFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LoadTask task;
        Log.info("DownloadLocationInfoJobService.onStopJob(), jobId=" + jobParameters.getJobId());
        int jobId = jobParameters.getJobId();
        JobItem jobItem = this.jobItems.remove(jobId);
        if (jobItem != null && (task = jobItem.task) != null) {
            task.cancel();
        }
        // Returning false asks the system not to reschedule a stopped job.
        return false;
    }

    private static class JobItem {
        public JobParameters parameters;
        public LocationInfoDownloadTask task;
    }

}
