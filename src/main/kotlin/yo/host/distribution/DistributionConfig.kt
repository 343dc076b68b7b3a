package yo.host.distribution

import yo.host.distribution.store.Store

/** How this build is distributed. */
object DistributionConfig {
    /** The store the build is made for; null: none of those in Store. */
    @JvmStatic
    var store: Store? = null
}
