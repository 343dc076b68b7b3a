package app.task;

import rs.lib.mp.RsError;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

/**
 * Executes given task but, if it takes more than given timout time to finish it finishes earlier and
 * sets timedOut = true flag
 * In latter case it does not cancel but finishes this task.
 * It runs nested given task leaving it to run in its thread and finish on his own.
 * If childTask finishes with error it translates error to itself and finishes.
 */
public class TimeoutTask extends LoadTask {

    public Signal<Object> resultSignal = new Signal<>();
    public boolean timedOut = false;
    public boolean skipWhenIdle = false;
    public boolean ignoreErrors = false;

    private Timer timer;

    private final LoadTask task;

    private EventListener<Event> progressListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            progress(task.getUnits(), task.getTotalUnits());
        }
    };

    private EventListener<Event> errorListener = (event) -> {
        retranslateError(event);
    };

    private EventListener<Event> finishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {

            // A cancelled nested task does not finish this one, so the timeout timer is left to
            // finish it.
            if (task.isCancelled()) return;
            RsError error = task.getError();
            if (error != null) {
                if (ignoreErrors) {
                    done();
                }
                else {
                    errorFinish(error);
                }
            }
            else {
                done();
            }
        }
    };

    private void retranslateError(Event event) {
        TaskEvent ev = (TaskEvent)event;
        retranslateOnError(ev);
    }

    private EventListener<Event> timeoutListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            // Clears any error passed on from the nested task, so a timeout always ends as success
            // with timedOut set.
            setError(null);
            setErrorEvent(null);
            timedOut = true;

            // resultSignal is dispatched only on the timeout path.
            resultSignal.dispatch(null);
            done();
        }
    };

    /**
     * @param timeoutDuration - timeout duration
     * @param task            - task itself
     */
    public TimeoutTask(long timeoutDuration, LoadTask task) {
        timer = new Timer(timeoutDuration, 1);
        timer.getOnTick().add(timeoutListener);
        this.task = task;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        timer.stop();
        timer.getOnTick().remove(timeoutListener);
        // The constructor accepts a null task, and doStart then registers no listeners, so there
        // is nothing to detach.
        if (task == null) return;
        task.onErrorSignal.remove(errorListener);
        task.onFinishSignal.remove(finishListener);
        task.onProgressSignal.remove(progressListener);
        // Only cancellation reaches the nested task. After a timeout it keeps running and finishes
        // on its own.
        if (isCancelled() && !task.isFinished()) {
            //this is cancelled. Propagate to nested task
            task.cancel();
        }
    }


    @Override
    protected void doStart() {
        if (task == null) {
            done();
            return;
        }
        // With skipWhenIdle, a nested task that is not already running is never started, and this
        // task finishes at once.
        if (skipWhenIdle && !task.isRunning()) {
            done();
            return;
        }
        task.onErrorSignal.add(errorListener);
        task.onFinishSignal.add(finishListener);
        task.onProgressSignal.add(progressListener);
        // A task that is already running is joined rather than restarted.
        if (!task.isRunning()) task.start();
        timer.start();

    }
}
