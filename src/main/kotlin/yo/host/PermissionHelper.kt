package yo.host

import android.Manifest

/** The permissions the app asks the user for. */
object PermissionHelper {
    /** Where the device is: precise, and the approximate one Android asks for beside it. */
    @JvmStatic
    fun getLocationPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
