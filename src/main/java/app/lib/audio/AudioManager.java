package app.lib.audio;

import android.content.Context;

/**
 * The app's sound settings: where sounds are read from and how loud they play.
 */
public class AudioManager {
    private final Context context;
    private float volume = 1;

    public AudioManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        volume = value;
    }
}
