package yo.lib.gl.stage.model

import rs.lib.mp.astro.SunMoonState
import rs.lib.mp.astro.SunMoonStateComputer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.FrameTicker
import weather.model.WeatherSnapshot
import yo.lib.gl.stage.sky.SkyModel
import yo.lib.gl.stage.sky.mixRgb
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta

/**
 * What a stage shows: the moment and its weather (the moment model), the sun's position then and
 * there, and the light, air and sky that follow from them; whether the stage plays, whether photo
 * landscapes animate, and a ticker that ticks once a frame. A live moment's sun is placed again
 * each minute. onChange tells what changed, a DeltaEvent whose delta is a YoStageModelDelta.
 */
class YoStageModel(@JvmField val momentModel: MomentModel) {
    @JvmField
    val ticker = FrameTicker()

    @JvmField
    val onChange = Signal<Event>()

    @JvmField
    val onPlayChange = Signal<Event>()

    @JvmField
    val astro = AstroModel()

    @JvmField
    val light = LightModel()

    @JvmField
    val air = AirModel()

    @JvmField
    val sky = SkyModel()

    private var play = true
    private var animatePhotoLandscapes = true
    private var astroTime = 0L

    private val onMomentChange = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as MomentModelDelta
        val change = YoStageModelDelta()
        change.light = updateLight()
        change.weather = delta.weather
        if (delta.weather) updateColors()
        if (change.light || change.weather) dispatch(change)
    }

    private val onTick = EventListener<Event> {
        val time = momentModel.moment.getTimeMs()
        if (momentModel.moment.isLive && Math.abs(time - astroTime) >= ASTRO_INTERVAL_MS && updateLight()) {
            dispatch(YoStageModelDelta().also { it.light = true })
        }
    }

    init {
        momentModel.onChange.add(onMomentChange)
        ticker.onTick.add(onTick)
        updateLight()
        updateColors()
    }

    fun getWeather(): WeatherSnapshot = momentModel.weather

    /** The wind speed in the plane of the stage, m/s; NaN when not known. */
    fun getWindSpeed2d(): Float = momentModel.weather.wind.speed.value

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        onPlayChange.dispatch(Event(Event.CHANGE))
    }

    fun toAnimatePhotoLanscapes(): Boolean = animatePhotoLandscapes

    fun setAnimatePhotoLandscapes(value: Boolean) {
        if (animatePhotoLandscapes == value) return
        animatePhotoLandscapes = value
        dispatch(YoStageModelDelta().also { it.animatePhotoLandscapes = true })
    }

    fun dispose() {
        momentModel.onChange.remove(onMomentChange)
        ticker.onTick.remove(onTick)
        momentModel.dispose()
    }

    /** Places the sun for the moment; whether the light changed. */
    private fun updateLight(): Boolean {
        val time = momentModel.moment.getTimeMs()
        astroTime = time
        val geo = momentModel.geoLocation ?: return false
        astro.update(time, geo)
        if (!light.update(astro.sunMoonState.sunPosition.elevation)) return false
        updateColors()
        return true
    }

    private fun updateColors() {
        val overcast = momentModel.weather.sky.isOvercast()
        air.update(light, overcast)
        sky.update(light, overcast)
    }

    private fun dispatch(delta: YoStageModelDelta) {
        onChange.dispatch(DeltaEvent(Event.CHANGE, delta))
    }

    companion object {
        private const val ASTRO_INTERVAL_MS = 60000L
    }
}

/** The sun's position at the stage's moment and place. */
class AstroModel {
    @JvmField
    val sunMoonState = SunMoonState()

    private val computer = SunMoonStateComputer()

    fun update(time: Long, location: rs.lib.mp.astro.GeoLocation) {
        computer.setTime(time)
        sunMoonState.sunPosition = computer.computeSunPosition(location)
    }
}

/** The colour of the air, the haze over the distance: light by day, dark at night, grey when overcast. */
class AirModel {
    @JvmField
    var airColor = DAY

    fun update(light: LightModel, overcast: Boolean) {
        airColor = mixRgb(NIGHT, if (overcast) OVERCAST else DAY, light.intensity)
    }

    private companion object {
        const val DAY = 0xc8d8e8
        const val NIGHT = 0x2a3444
        const val OVERCAST = 0xa4aab0
    }
}
