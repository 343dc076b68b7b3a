package app.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import app.core.Log;

/**
 * The app's sound settings: where sounds are read from and how loud they play.
 */
public class AudioManager {
    private final Context context;
    /**
     * The volume multiplies each sound's own volume; 1 leaves it unchanged.
     */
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

    /** A prepared player of the sound at that assets path; null (reported to the log) when it can't be read. */
    public MediaPlayer openPlayer(String path) {
        // Created before the try so the catch can release it; a player that failed is never
        // returned.
        MediaPlayer player = new MediaPlayer();
        // Try-with-resources closes the descriptor on both paths, after setDataSource has taken
        // its offset and length.
        try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // prepare() blocks until the player is ready, so the caller can start it at once.
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.error("AudioManager, can't play the sound, path=" + path, e);
            player.release();
            return null;
        }
    }
}
