package core.lib.script;

/**
 * A piece of behaviour that runs from start() until it finishes by itself (complete) or is
 * cancelled. It can be paused and resumed with setPlay and is advanced by tick(). A running script
 * may run one sub-script at a time, which follows its play state and ticks and is cancelled with
 * it. onFinishCallback is told when it finishes, either way.
 */
public class Script {

    public interface FinishListener {
        void onEvent(Script script);
    }

    public FinishListener onFinishCallback;

    protected boolean myIsRunning = false;
    protected boolean myIsPlay = true;
    private boolean myIsCancelled = false;
    private boolean myIsComplete = false;
    private Script mySubScript;
    /** The continuation of the script that runs this one as its sub-script. */
    private FinishListener myParentListener;

    public void start() {
        if (myIsRunning) {
            throw new IllegalStateException("script is running already, script=" + this);
        }
        myIsRunning = true;
        // Flags from the last run are cleared, so a finished script can be started again.
        myIsCancelled = false;
        myIsComplete = false;
        // doStart comes last; it may finish the script before start() returns.
        doStart();
    }

    public void cancel() {
        if (!myIsRunning) {
            return;
        }
        // The cancel flag is set before finish, so isComplete comes out false.
        myIsCancelled = true;
        doCancel();
        finish();
    }

    public void finish() {
        if (!myIsRunning) {
            return;
        }
        // Running is cleared first, so a repeated or re-entrant finish does nothing.
        myIsRunning = false;
        myIsComplete = !myIsCancelled;
        // The sub-script is cancelled before doFinish and before any listener is told.
        cancelSubScript();
        doFinish();
        if (onFinishCallback != null) {
            onFinishCallback.onEvent(this);
        }
        FinishListener parent = myParentListener;
        // The parent's continuation is cleared before the call, so it runs once only.
        myParentListener = null;
        if (parent != null) {
            parent.onEvent(this);
        }
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) {
            return;
        }
        myIsPlay = value;
        if (mySubScript != null) {
            // The play state is passed down even while the script is not running.
            mySubScript.setPlay(value);
        }
        doPlay(value);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    /** Finished by itself, not cancelled. */
    public boolean isComplete() {
        return myIsComplete;
    }

    /** Advances a running, playing script by dt milliseconds. */
    public void tick(long dt) {
        if (!myIsRunning || !myIsPlay) {
            return;
        }
        // The script's own step comes before its sub-script's step.
        doTick(dt);
        if (mySubScript != null) {
            mySubScript.tick(dt);
        }
    }

    public void runSubScript(Script script) {
        runSubScript(script, null);
    }

    /** Cancels the sub-script that runs, then starts this one with this script's play state. */
    public void runSubScript(Script script, FinishListener listener) {
        cancelSubScript();
        mySubScript = script;
        script.myParentListener = s -> {
            // Only cleared when the sub-script is still the current one; the listener may already
            // have started a newer one.
            if (mySubScript == s) {
                mySubScript = null;
            }
            if (listener != null) {
                listener.onEvent(s);
            }
        };
        // Play is set before start, so under a paused parent the sub-script starts paused.
        script.setPlay(myIsPlay);
        script.start();
    }

    private void cancelSubScript() {
        Script sub = mySubScript;
        if (sub == null) {
            return;
        }
        mySubScript = null;
        // The listener is dropped before cancelling, so cancelling from here never runs the
        // parent's continuation.
        sub.myParentListener = null;
        sub.cancel();
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    protected void doPlay(boolean value) {
    }

    protected void doTick(long dt) {
    }
}
