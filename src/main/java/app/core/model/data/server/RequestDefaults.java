package app.core.model.data.server;

import rs.lib.mp.collection.KeyValueMap;

/**
 * Where the app's requests go.
 */
public final class RequestDefaults {
    /**
     * The location server's base address. Tests and runs point it at the stand-in server in
     * stubs/.
     */
    public static String locationServerUrl = "http://location.weatherview.example";

    /** Parameters every weather server request adds (a null value is sent as a bare flag). */
    public static KeyValueMap<String, String> defaultParams = new KeyValueMap<>();

    /** The weather protocol version a request sends; 0 sends none. */
    public static int version = 0;

    private RequestDefaults() {
    }

    public static final class ApiEndpoints {
        /**
         * The weather server, one setting: its address and, after a "?", the parameters that end
         * every request URL. Tests and runs point it at the stand-in server in stubs/.
         */
        public static String weatherServer = "http://weather.example/api/weather";

        private ApiEndpoints() {
        }

        /**
         * The address before the "?", or the whole setting when it has none.
         */
        public static String getServerUrl() {
            int i = weatherServer.indexOf('?');
            return i < 0 ? weatherServer : weatherServer.substring(0, i);
        }

        public static String getUrlSuffix() {
            int i = weatherServer.indexOf('?');
            return i < 0 || i == weatherServer.length() - 1 ? "" : "&" + weatherServer.substring(i + 1);
        }
    }
}
