package yo.lib.model.server

/** The server of the app's data files (textures, landscape parts), kept under appdata/. */
object AppdataServer {
    /** The server's base address, ending with "/". Tests and runs point it at the stand-in server in stubs/. */
    @JvmField
    var serverUrl = "http://appdata.example/"

    /** The path of a landscape file under appdata/, e.g. "landscape/village/summer". */
    @JvmStatic
    fun buildRelativePathForLandscapeResource(path: String): String = "landscape/$path"

    /** The server folder of a built-in landscape: the last part of its id. */
    @JvmStatic
    fun resolveNativeLandscapePath(landscapeId: String): String = landscapeId.substringAfterLast('.')
}
