/*
 * Keeps a single YoRepository, made once by its companion and reached through geti(), which hands
 * out its one AppdataRepository.
 */
package yo.lib.model.repository

import yo.lib.model.appdata.AppdataRepository

/** The app's repositories. */
class YoRepository private constructor() {
    private val appDataRepository = AppdataRepository()

    fun getAppDataRepository(): AppdataRepository = appDataRepository

    companion object {
        private val instance = YoRepository()

        @JvmStatic
        fun geti(): YoRepository = instance
    }
}
