package yo.lib.model.server

/** The server of the app's data files (textures, landscape parts), kept under appdata/. */
object AppdataServer {
    /** The server's base address, ending with "/". Tests and runs point it at the stand-in server in stubs/. */
    @JvmField
    var serverUrl = "http://appdata.example/"
}
