package core.app;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Starts activities for a result under one request code and hands the result, which the owner
 * passes to handleActivityResult, to the callback given with the start.
 */
public class ActivityResultHandler {
    public interface Callback {
        void onResult(int resultCode, Intent data);
    }

    private final int requestCode;
    /**
     * Only the latest start's callback is kept; a second start replaces the first.
     */
    private Callback callback;

    public ActivityResultHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public void startActivityForResult(Fragment fragment, Intent intent, Callback callback) {
        this.callback = callback;
        // The result arrives at the fragment's onActivityResult, which must forward it to
        // handleActivityResult.
        fragment.startActivityForResult(intent, requestCode);
    }

    /** True when the result was for this handler. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other codes, or a result with no start pending, are left for other handlers.
        if (requestCode != this.requestCode || callback == null) return false;
        Callback c = callback;
        // Cleared before the call, so a repeated delivery is refused and the callback may start a
        // new request.
        callback = null;
        c.onResult(resultCode, data);
        return true;
    }
}
