package yo.host.geolocation

import android.location.Location

/**
 * Gets the location info of a device fix from the location server and hands it to the geo
 * location monitor.
 */
abstract class LocationInfoDownloader {
    /** The fix of the last download asked for. */
    abstract val androidLocation: Location?

    /** A download runs or waits to run. */
    abstract val isPending: Boolean

    abstract fun cancel()

    /**
     * A subclass may ignore force, as the background downloader does. The fix given here becomes
     * androidLocation.
     */
    abstract fun download(androidLocation: Location, force: Boolean)
}
