package core.permission

import androidx.core.app.ActivityCompat
import app.core.platform.device.MemoryMonitor
import androidx.fragment.app.FragmentActivity

/**
 * Asks the user for permissions through the activity and hands each answer, which the owner
 * passes on from onRequestPermissionsResult, to the callback of its request code.
 */
class PermissionUiController(private var activity: FragmentActivity?) {
    private val callbacks = HashMap<Int, PermissionResultCallback>()

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionResultCallback) {
        // A new request with the same code replaces the earlier callback, which is then never
        // called.
        callbacks[requestCode] = callback
        // Must not be called after dispose, as the activity is null then.
        MemoryMonitor.onPermissionsAsked(activity!!, permissions)
        ActivityCompat.requestPermissions(activity!!, permissions, requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each callback is called at most once, and an unknown code is ignored.
        callbacks.remove(requestCode)?.onResult(grantResults)
    }

    fun dispose() {
        callbacks.clear()
        activity = null
    }
}
