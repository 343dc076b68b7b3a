package landscape.aerobus

import android.media.MediaPlayer
import app.lib.audio.AudioManager

/**
 * The airport's sound (assets sound/airport.wav): it loops at the sound manager's volume while the
 * aerobus part plays and pauses while it does not. Silent without a sound manager.
 */
class AerobusSoundController(private val soundManager: AudioManager?) {
    private var player: MediaPlayer? = null

    fun setPlay(value: Boolean) {
        if (!value) {
            player?.pause()
            return
        }
        val manager = soundManager ?: return
        // The player is opened on the first play and then reused; a failed open leaves the sound
        // off until the next play.
        val player = player ?: manager.openPlayer("sound/airport.wav")?.apply { isLooping = true } ?: return
        this.player = player
        // Read again on every play, so a change in the manager's volume applies on resume.
        player.setVolume(manager.volume, manager.volume)
        player.start()
    }

    fun dispose() {
        player?.release()
        player = null
    }
}
