package app.lib.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import app.core.Log;

/**
 * Plays short sounds from the assets ("name" is read as "name.ogg") at the manager's volume.
 */
public class SoundPlayer {
    private final AudioManager audioManager;

    public SoundPlayer(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void play(String name) {
        play(name, 1);
    }

    /** At volume times the manager's volume (1 at most). */
    public void play(String name, float volume) {
        float v = Math.min(1, volume) * audioManager.getVolume();
        MediaPlayer player = new MediaPlayer();
        try (AssetFileDescriptor fd = audioManager.getContext().getAssets().openFd(name + ".ogg")) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setVolume(v, v);
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.error("SoundPlayer.play(), name=" + name, e);
            player.release();
        }
    }
}
