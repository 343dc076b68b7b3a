package app.landscape.seasonal

import android.media.MediaPlayer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.mp.model.location.season.SeasonRegistry

/**
 * The ambient sound of the seasonal village, from the stage's weather and light and the wind:
 * rain while it rains (louder the heavier), the wind by its speed, and in dry weather birds by day
 * (but in winter) and crickets on summer nights. The sounds (assets sound/<name>.wav) loop while
 * it plays, through the stage model's sound manager, at the manager's volume times theirs.
 */
class SoundController(private val stageModel: YoStageModel, private val windModel: DynamicWindModel) {
    /**
     * A null value marks a sound that could not open. It stays in the map, so it is not tried
     * again while it should play.
     */
    private val players = HashMap<String, MediaPlayer?>()
    private var play = false
    /**
     * Sounds play only while both started and play are true.
     */
    private var started = false

    /**
     * One listener serves both the stage model and the wind model.
     */
    private val onChange = EventListener<Event> { update() }

    fun start() {
        // Set before update, so start plays at once when play is already on.
        started = true
        stageModel.onChange.add(onChange)
        windModel.onChange.add(onChange)
        update()
    }

    fun setPlay(value: Boolean) {
        play = value
        update()
    }

    fun dispose() {
        stageModel.onChange.remove(onChange)
        windModel.onChange.remove(onChange)
        // Cleared before update, so the update releases every player.
        started = false
        update()
        players.clear()
    }

    private fun update() {
        // The sounds that play and their volumes, 0..1.
        val volumes = HashMap<String, Float>()
        // When either flag is false, volumes stays empty and the loop below releases every player.
        if (started && play) {
            val sky = stageModel.weather.sky
            val p = sky.precipitation
            // Heavy rain gives 1, light 0.4, and any other or null intensity 0.7.
            if (p.isRain()) volumes["rain"] = if (p.intensity == "heavy") 1f else if (p.intensity == "light") 0.4f else 0.7f
            val wind = windModel.speed
            // Example: wind 6 gives 0.4; 15 and above gives 1; 1 or less gives no wind sound.
            if (wind > 1) volumes["wind"] = (wind / 15f).coerceAtMost(1f)
            // Birds and crickets only sound with no precipitation, that is mode null or "no".
            if (p.mode == null || p.mode == "no") {
                val season = stageModel.day.seasonId
                if (!stageModel.light.isDarkForHuman) {
                    if (season != SeasonRegistry.WINTER) volumes["birds"] = 0.5f
                } else if (season == SeasonRegistry.SUMMER) {
                    volumes["crickets"] = 0.5f
                }
            }
        }
        // The union of playing and wanted names, so sounds no longer wanted are released and new
        // ones opened.
        for (name in (players.keys + volumes.keys).toSet()) {
            val volume = volumes[name]
            var player = players[name]
            if (volume == null) {
                player?.release()
                players.remove(name)
                continue
            }
            if (!players.containsKey(name)) {
                player = createPlayer(name)
                players[name] = player
            }
            // Without a sound manager the volume is 0. Volumes are set again only on the next
            // change event.
            val v = volume * (stageModel.soundManager?.volume ?: 0f)
            player?.setVolume(v, v)
        }
    }

    /** A looping player of the sound, started; null when it cannot play. */
    private fun createPlayer(name: String): MediaPlayer? =
        stageModel.soundManager?.openPlayer("sound/$name.wav")?.apply { isLooping = true; start() }
}
