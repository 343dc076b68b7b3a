package yo.lib.gl.stage.model

import app.lib.audio.AudioManager
import rs.lib.mp.astro.SunMoonState
import rs.lib.mp.astro.SunMoonStateComputer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.FrameTicker
import weather.model.WeatherSnapshot
import yo.host.Host
import yo.lib.gl.effects.eggHunt.EggHuntModel
import yo.lib.gl.stage.sky.SkyModel
import yo.lib.gl.stage.sky.mixRgb
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.season.SeasonRegistry
import java.util.Calendar
import java.util.TimeZone

/**
 * What a stage shows: the moment and its weather (the moment model), the sun's position then and
 * there, and the light, air and sky that follow from them, the day's season; whether the stage plays, whether photo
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

    @JvmField
    val day = DayModel()

    /** The assets folder of the landscapes' shared clips. */
    @JvmField
    var clipDir = "clip"

    @JvmField
    val eggHuntModel = EggHuntModel()

    /** Plays the landscapes' sounds; null while the stage is silent. */
    @JvmField
    var soundManager: AudioManager? = null

    private var location: Location? = null

    private var play = true
    private var animatePhotoLandscapes = true
    private var astroTime = 0L

    private val onMomentChange = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as MomentModelDelta
        val change = YoStageModelDelta()
        change.light = updateLight()
        change.weather = delta.weather
        change.day = updateDay()
        // updateLight already refreshes the colours when the light changed, so this covers a
        // weather change alone.
        if (delta.weather) updateColors()
        if (change.light || change.weather || change.day) dispatch(change)
    }

    private val onTick = EventListener<Event> {
        val time = momentModel.moment.getTimeMs()
        // The sun is placed again only for a live moment, at most once every ASTRO_INTERVAL_MS of
        // moment time. Rewinding counts too, through abs.
        if (momentModel.moment.isLive && Math.abs(time - astroTime) >= ASTRO_INTERVAL_MS && updateLight()) {
            dispatch(YoStageModelDelta().also { it.light = true })
        }
    }

    init {
        momentModel.onChange.add(onMomentChange)
        ticker.onTick.add(onTick)
        updateLight()
        // updateLight returns early without a geo location, so the colours are set here as well.
        updateColors()
        updateDay()
    }

    val weather: WeatherSnapshot
        get() = momentModel.weather

    val moment: rs.lib.mp.time.Moment
        get() = momentModel.moment

    /** The wind speed in the plane of the stage, m/s; NaN when not known. */
    fun getWindSpeed2d(): Float = momentModel.weather.wind.speed.value

    /** getWindSpeed2d() as a property, as Kotlin callers also read it. */
    val windSpeed2d: Float
        @JvmName("windSpeed2d") get() = getWindSpeed2d()

    fun isPlay(): Boolean = play

    /** The location the moment model follows. */
    fun getLocation(): Location {
        // The Location is made once. Its id is set on every call, so it follows the moment model's
        // current location.
        val l = location ?: Location(Host.geti().getModel().getLocationManager(), "stage").also { location = it }
        l.setId(momentModel.locationId)
        return l
    }

    /**
     * Writes into ct how a thing of the material shows at the distance (metres, NaN for near) in
     * the stage's light and air: darker at night, hazed toward the air colour far away; "light"
     * glows as it is, "snow" stays brighter in the dark.
     */
    @JvmOverloads
    fun findColorTransform(ct: FloatArray, distance: Float, material: String? = null) {
        val k = when (material) {
            "light" -> 1f
            "snow" -> 0.35f + 0.65f * light.intensity
            else -> 0.15f + 0.85f * light.intensity
        }
        // Haze grows with distance and never reaches 1: 10000 m gives 0.5, and 30000 m gives 0.75.
        // Near things and lights get none.
        val haze = if (distance.isNaN() || material == "light") 0f else distance / (distance + 10000f)
        for (i in 0..2) {
            // Slots 0 to 2 are colour multipliers and slots 4 to 6 are offsets. Example: intensity
            // 0.5 and 10000 m give k = 0.575, a multiplier of 0.2875, and half of each air channel
            // added.
            ct[i] = k * (1 - haze)
            // i = 0, 1, 2 picks the red, green and blue byte of airColor.
            ct[i + 4] = (air.airColor shr (16 - 8 * i) and 255) / 255f * haze
        }
    }

    fun setPlay(value: Boolean) {
        // Listeners hear only real changes.
        if (play == value) return
        play = value
        onPlayChange.dispatch(Event(Event.CHANGE))
    }

    fun toAnimatePhotoLanscapes(): Boolean = animatePhotoLandscapes

    fun dispose() {
        momentModel.onChange.remove(onMomentChange)
        ticker.onTick.remove(onTick)
        momentModel.dispose()
    }

    /** Whether the season changed. */
    private fun updateDay(): Boolean =
        day.update(momentModel.seasonId, momentModel.moment.getLocalTimeMs(), momentModel.geoLocation?.latitude ?: 0.0)

    /** Places the sun for the moment; whether the light changed. */
    private fun updateLight(): Boolean {
        val time = momentModel.moment.getTimeMs()
        // astroTime moves on even without a geo location, so the minute check still waits a full
        // interval before trying again.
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

/**
 * The day of the stage's moment: its date (month 1 to 12, day of the month) and its season, the
 * one chosen for the location or that of the date.
 */
class DayModel {
    @JvmField
    var seasonId = SeasonRegistry.defaultId

    @JvmField
    var month = 1

    @JvmField
    var dayOfMonth = 1

    /** From December 20 to January 14. */
    fun isNewYear(): Boolean = month == 12 && dayOfMonth >= 20 || month == 1 && dayOfMonth <= 14

    /** From October 24 to November 1. */
    fun isHalloween(): Boolean = month == 10 && dayOfMonth >= 24 || month == 11 && dayOfMonth == 1

    /** Whether the date or the season changed; south of the equator the seasons of the date are turned around. */
    fun update(chosenId: String?, localTimeMs: Long, latitude: Double): Boolean {
        // The local time is read in UTC, so the calendar fields give the local date without a
        // second zone shift.
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.timeInMillis = localTimeMs
        val m = c.get(Calendar.MONTH) + 1
        val d = c.get(Calendar.DAY_OF_MONTH)
        // Month / 3 gives 0 for January and February, and 4 % 4 = 0 for December: winter. March to
        // May give spring, June to August summer, and September to November autumn. South of the
        // equator, adding 2 makes January summer. A chosen id overrides all of this.
        val id = chosenId ?: SEASONS[(m / 3 + if (latitude < 0) 2 else 0) % 4]
        // A repeat of the same date and season reports no change.
        if (id == seasonId && m == month && d == dayOfMonth) return false
        seasonId = id
        month = m
        dayOfMonth = d
        return true
    }

    private companion object {
        val SEASONS = arrayOf(SeasonRegistry.WINTER, SeasonRegistry.SPRING, SeasonRegistry.SUMMER, SeasonRegistry.AUTUMN)
    }
}
