package yo.lib.gl.town.train

import android.media.MediaPlayer
import rs.lib.mp.display.Container
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * The van that pulls a train. Its engine sound loops while it is on stage and the train plays,
 * louder the faster the train runs (up to maxEngineVolume); a tap blows its horn.
 */
abstract class Locomotive(train: Train, landscapeView: LandscapeView, container: Container) :
    Van(train, landscapeView, container) {
    abstract val hornSoundPath: String
    abstract val hornVolume: Float
    abstract val engineSoundPath: String
    abstract val maxEngineVolume: Float

    private var engine: MediaPlayer? = null

    override fun doTapDown() {
        startSound(hornSoundPath, hornVolume)
    }

    override fun doStageAddedBeforeLight() {
        val manager = stageModel.soundManager ?: return
        val player = manager.openPlayer("sound/$engineSoundPath") ?: return
        player.isLooping = true
        engine = player
        updateEngineVolume()
        // A paused train leaves the loop stopped; playChange starts it later.
        if (isPlay) player.start()
    }

    override fun doStageRemoved() {
        engine?.release()
        engine = null
    }

    override fun playChange(play: Boolean) {
        engine?.let { if (play) it.start() else it.pause() }
        super.playChange(play)
    }

    override fun tick(delta: Long) {
        updateEngineVolume()
    }

    private fun updateEngineVolume() {
        val engine = engine ?: return
        // The share of cruise speed, capped at 1; a cruise speed of 0 counts as standing instead
        // of dividing by it.
        val speed = if (train.cruiseSpeed > 0) Math.min(1f, train.vx / train.cruiseSpeed) else 0f
        // Standing plays at 30% of maxEngineVolume and cruise at the full value, both scaled by
        // the manager's volume; with max 0.5 and manager volume 1 a standing engine plays at 0.15.
        // No sound manager gives 0.
        val v = maxEngineVolume * (0.3f + 0.7f * speed) * (stageModel.soundManager?.volume ?: 0f)
        engine.setVolume(v, v)
    }
}
