package yo.host

import rs.lib.mp.AppContext
import yo.lib.model.appdata.PurgeAppdataFilesTask
import yo.lib.model.repository.Options
import java.io.File

/**
 * The app's host, made at app start: it reads the options kept on the device and holds the model
 * and the landscape resolver made from them. It starts the purge of expired appdata files.
 */
class Host private constructor() {
    private val model: HostModel
    private val landscapeResolver: LandscapeResolver

    init {
        Options.load(File(AppContext.instance.context.filesDir, "options.json"))
        model = HostModel()
        landscapeResolver = LandscapeResolver()
        landscapeResolver.readRandomOptions()
        PurgeAppdataFilesTask().start()
    }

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
