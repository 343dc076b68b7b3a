package yo.host

import android.content.Context
import common.radar.map.MapFactory
import rs.lib.mp.AppContext
import yo.lib.model.repository.Options
import java.io.File

/**
 * The app's host, made at app start: it reads the options kept on the device and holds the model
 * and the landscape resolver made from them.
 */
class Host private constructor() {
    /** The app's context, which the screens are made with. */
    @JvmField
    val hostContext: Context = AppContext.instance.context

    private val model: HostModel
    private val landscapeResolver: LandscapeResolver

    init {
        Options.load(File(AppContext.instance.context.filesDir, "options.json"))
        model = HostModel()
        landscapeResolver = LandscapeResolver()
        landscapeResolver.readRandomOptions()
    }

    /** Makes the radar screen's map. */
    @JvmField
    val mapFactory = MapFactory()

    fun getModel(): HostModel = model

    fun getLandscapeResolver(): LandscapeResolver = landscapeResolver

    companion object {
        private var instance: Host? = null

        @JvmStatic
        fun geti(): Host = instance ?: start()

        /** App start: a new host over the options kept on the device. */
        @JvmStatic
        fun start(): Host = Host().also { instance = it }
    }
}
