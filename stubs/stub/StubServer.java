package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the servers the app calls (landscape files, location, weather, radar and landscape
 * comments): a small HTTP server on the loopback address that the tests and the start command run,
 * with the app's server settings pointed at {@link #baseUrl()}.
 *
 * Route: GET /some/path answers the file some/path under the data folder (stubs/data unless
 * given), 404 when there is no such file. So the landscape server's GET /l/<shortId>/<file> (the
 * manifest landscape.ywlj, photo.jpg, mask.png, thumb.jpg) answers from l/<shortId>/, and the
 * appdata server's files, with its address pointed at baseUrl() + "/appdata/", from appdata/.
 */
public final class StubServer {
    private final HttpServer server;
    private final File dataDir;
    private final WeatherRoute weather;
    private final LocationRoutes location;
    private final RadarRoutes radar = new RadarRoutes();
    private final List<String> fileRequests = new ArrayList<>();

    /** Port 0 takes a free one. */
    public StubServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        location = new LocationRoutes(this.dataDir);
        location.register(server);
        weather = new WeatherRoute(this.dataDir);
        weather.register(server);
        radar.register(server);
        new CommentsRoute(this.dataDir).register(server);
        server.start();
    }

    public static StubServer start() throws IOException {
        return new StubServer(new File("stubs/data"), 0);
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** The weather requests served so far, as path?query. */
    public List<String> weatherRequests() {
        return weather.requests();
    }

    /** The location requests served so far, as path?query. */
    public List<String> locationRequests() {
        return location.requests();
    }

    /** The radar routes, whose failures tests can set. */
    public RadarRoutes radar() {
        return radar;
    }

    /** The file requests served so far, as paths. */
    public synchronized List<String> fileRequests() {
        return new ArrayList<>(fileRequests);
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        synchronized (this) {
            fileRequests.add(exchange.getRequestURI().getPath());
        }
        File file = new File(dataDir, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (file.getPath().startsWith(dataDir.getPath() + File.separator) && file.isFile()) {
            Route.send(exchange, 200, null, Files.readAllBytes(file.toPath()));
        } else {
            Route.send(exchange, 404, null, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
