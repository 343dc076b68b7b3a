package yo.host.license

import yo.host.store.StoreLauncher

/** The user's licence: the full version once the store says it is paid. */
class LicenseManager {
    fun isFullVersion(): Boolean = StoreLauncher.isPaid
}
