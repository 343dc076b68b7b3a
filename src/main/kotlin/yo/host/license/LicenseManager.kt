package yo.host.license

import yo.host.store.StoreLauncher

/** The user's licence: the full version once the store says it is paid. */
class LicenseManager {
    /**
     * Read live from StoreLauncher, so a change of isPaid shows at once.
     */
    fun isFullVersion(): Boolean = StoreLauncher.isPaid

    /** The user has not paid for the full version. */
    fun isFree(): Boolean = !isFullVersion()
}
