package common.radar.map.config

/** The radar server's settings, given by the screen that opens the radar. */
object RadarConfig {
    @JvmStatic
    var baseUrl: String? = null
        private set

    @JvmStatic
    var networkId: String? = null
        private set

    @JvmStatic
    var contentProviderId: String? = null
        private set

    /**
     * A null network or provider id leaves that parameter out of the capabilities request.
     */
    @JvmStatic
    fun init(baseUrl: String?, networkId: String?, contentProviderId: String?) {
        this.baseUrl = baseUrl
        this.networkId = networkId
        this.contentProviderId = contentProviderId
    }
}
