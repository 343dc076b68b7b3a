package yo.host

/**
 * The app's host, made once at app start.
 */
class Host private constructor() {

    companion object {
        private var instance: Host? = null

        @JvmStatic
        fun geti(): Host = instance ?: Host().also { instance = it }
    }
}
