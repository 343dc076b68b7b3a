package app.lib.audio;

import android.media.MediaPlayer;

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
        // Only the top is capped: 1.5 at a manager volume of 0.8 gives 1 × 0.8 = 0.8.
        float v = Math.min(1, volume) * audioManager.getVolume();
        MediaPlayer player = audioManager.openPlayer(name + ".ogg");
        // A sound that can't be opened has already been logged, and nothing plays.
        if (player == null) return;
        player.setVolume(v, v);
        // Each play has its own player, which is released when the sound ends.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
