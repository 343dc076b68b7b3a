package app.core.platform.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import rs.lib.mp.AppContext
import java.io.File
import android.os.Build
import android.os.PowerManager

/**
 * What the device has left to give.
 */
object MemoryMonitor {
    /** Megabytes the app may still allocate on its heap. */
    @JvmStatic
    fun getAvailableMb(): Long {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        // Example: max 256mb and 100mb used gives 156. Integer division rounds down.
        return (runtime.maxMemory() - used) / (1024 * 1024)
    }

    /**
     * The second place the app keeps files, beside its files folder: the external cache when
     * there is one, else the internal cache. Files moved here may be dropped by the system.
     */
    @JvmStatic
    fun getStorageDir(context: Context): File = context.externalCacheDir ?: context.cacheDir
    /** Downloads can run as JobScheduler jobs while the app is in the background. */
    @JvmField
    val backgroundDownloadSupported = Build.VERSION.SDK_INT >= 21

    /** Opens the address in the device's browser; nothing for no address. */
    @JvmStatic
    fun openUrl(url: String?) {
        // A null address starts nothing.
        if (url == null) return
        // NEW_TASK lets startActivity run from a context that is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppContext.instance.context.startActivity(intent)
    }

    /** Whether the screen is on for the user. */
    @JvmStatic
    fun isInteractive(context: Context): Boolean = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    /**
     * The permission was refused before and the system will not ask the user for it again. The
     * system gives no rationale for one never asked for either, and that one is not blocked.
     */
    @JvmStatic
    fun isPermissionBlocked(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) &&
            askedPermissions(activity).getBoolean(permission, false)

    /** Notes that the app asked the user for the permissions. */
    @JvmStatic
    fun onPermissionsAsked(context: Context, permissions: Array<String>) {
        // These flags feed isPermissionBlocked. A permission with no flag is never reported as
        // blocked.
        val editor = askedPermissions(context).edit()
        for (permission in permissions) editor.putBoolean(permission, true)
        // apply writes to disk in the background; reads through the preferences see the change at
        // once.
        editor.apply()
    }

    /**
     * One boolean per permission name, kept in a private preferences file.
     */
    private fun askedPermissions(context: Context) = context.getSharedPreferences("asked_permissions", Context.MODE_PRIVATE)

    /** Whether the device's location service is on. */
    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @JvmStatic
    fun openLocationSettings(activity: Activity) {
        // Started from the activity, so no NEW_TASK flag is needed.
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /** The system's settings page of this app. */
    @JvmStatic
    fun createAppSettingsIntent(activity: Activity): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
}
