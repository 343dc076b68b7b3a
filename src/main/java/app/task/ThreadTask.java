/*
 * Runs doRun on a new thread when the task starts, then posts completion back through the task's
 * thread controller. Completion finishes with myThreadError when a subclass set it, and with done
 * otherwise.
 */
package app.task;

import rs.lib.mp.RsError;
import rs.lib.mp.task.LoadTask;

public abstract class ThreadTask<T> extends LoadTask {
    private T myResult;

    protected abstract void doRun();

    protected RsError myThreadError;

    @Override
    protected void doStart() {
        new Thread(onExecute, "ThreadTask thread").start();
    }

    public T getResult() {
        return myResult;
    }

    public void setResult(T result) {
        myResult = result;
    }

    public Runnable onExecute = new Runnable() {

        @Override
        public void run() {
            doRun();
            //move finish to the task's thread
            getThreadController().post(() -> onRunFinished());
        }

        private void onRunFinished() {
            // The task may have finished by other means while doRun ran; in that case it is not
            // finished a second time.
            if(isFinished()) return;
            if (myThreadError != null) errorFinish(myThreadError);
            else done();

        }
    };
}
