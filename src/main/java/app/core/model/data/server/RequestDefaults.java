package app.core.model.data.server;

/**
 * Where the app's requests go.
 */
public final class RequestDefaults {
    /**
     * The location server's base address. Tests and runs point it at the stand-in server in
     * stubs/.
     */
    public static String locationServerUrl = "http://location.weatherview.example";

    private RequestDefaults() {
    }
}
