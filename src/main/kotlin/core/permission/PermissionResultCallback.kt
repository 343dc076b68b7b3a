package core.permission

/** The user's answer to a permission request, a PackageManager grant result per permission. */
fun interface PermissionResultCallback {
    /**
     * The results are in the order of the requested permissions.
     */
    fun onResult(grantResults: IntArray)
}
