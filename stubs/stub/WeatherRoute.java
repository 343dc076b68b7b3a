package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the weather server: computes the weather of a place at the time of the request
 * from the place's data file, weather/ID.properties under the stub's data folder (mean
 * temperature and daily span, UTC offset, the sky for each 6 hours in turn and the wind speed,
 * when the file gives one). The app's
 * weather server setting points at baseUrl + "/weather".
 *
 * GET /weather?request=current&location=ID: {"weather": {"updateTime": {"value": gmt}, ...the
 * weather now}}, updated every 10 minutes.
 * GET /weather?request=forecast&location=ID: {"weather": {"updateTime": {"value": gmt},
 * "intervals": [{"start": gmt, "end": gmt, "weather": {...}}, ...]}}, 3-hour intervals for 5
 * days from the current one, updated every hour.
 * 404 for a place with no data file, 400 for another request.
 */
final class WeatherRoute {
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    private final File dir;
    private final List<String> requests = new ArrayList<>();

    WeatherRoute(File dataDir) {
        dir = new File(dataDir, "weather");
    }

    void register(HttpServer server) {
        server.createContext("/weather", this::handle);
    }

    /** The requests served so far, as path?query. */
    synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests.add(exchange.getRequestURI().toString());
        }
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int i = pair.indexOf('=');
            params.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
        }
        String location = params.getOrDefault("location", "");
        File file = new File(dir, location + ".properties");
        if (!location.matches("[0-9A-Za-z_-]+") || !file.isFile()) {
            send(exchange, 404, "{\"error\":\"no weather for location " + location.replace("\"", "") + "\"}");
            return;
        }
        Properties place = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            place.load(in);
        }
        long now = System.currentTimeMillis();
        String request = params.get("request");
        if ("current".equals(request)) {
            send(exchange, 200, "{\"weather\":{" + updateTime(now - now % (10 * MINUTE)) + "," + weather(place, now, now) + "}}");
        } else if ("forecast".equals(request)) {
            StringBuilder intervals = new StringBuilder();
            long start = now - now % (3 * HOUR);
            for (int i = 0; i < 40; i++, start += 3 * HOUR) {
                if (i > 0) intervals.append(',');
                intervals.append("{\"start\":\"").append(Instant.ofEpochMilli(start)).append("\",\"end\":\"")
                        .append(Instant.ofEpochMilli(start + 3 * HOUR)).append("\",\"weather\":{")
                        .append(weather(place, start, start + 3 * HOUR / 2)).append("}}");
            }
            send(exchange, 200, "{\"weather\":{" + updateTime(now - now % HOUR) + ",\"intervals\":[" + intervals + "]}}");
        } else {
            send(exchange, 400, "{\"error\":\"unknown request " + String.valueOf(request).replace("\"", "") + "\"}");
        }
    }

    private static String updateTime(long time) {
        return "\"updateTime\":{\"value\":\"" + Instant.ofEpochMilli(time) + "\"}";
    }

    /**
     * The sky of the 6 hours holding skyTime, and the temperature at temperatureTime: the mean
     * plus half the span on a daily wave, lowest at 3 and highest at 15 local time; the place's
     * wind speed in m/s.
     */
    private static String weather(Properties place, long skyTime, long temperatureTime) {
        double mean = Double.parseDouble(place.getProperty("temperature"));
        double span = Double.parseDouble(place.getProperty("dailySpan"));
        double localHour = ((temperatureTime + (long) (Double.parseDouble(place.getProperty("utcOffset")) * HOUR)) % (24 * HOUR)) / (double) HOUR;
        double temperature = mean + span / 2 * Math.sin(2 * Math.PI * (localHour - 9) / 24);
        int skyCount = 0;
        while (place.getProperty("sky." + (skyCount + 1)) != null) skyCount++;
        // clouds, precipitation mode, intensity ("-" for none), rate in mm/h, thunder
        String[] sky = place.getProperty("sky." + (1 + Math.floorMod(skyTime / (6 * HOUR), skyCount))).trim().split("\\s+");
        String wind = place.getProperty("wind");
        return String.format(java.util.Locale.ROOT, "\"temperature\":{\"value\":%.1f},\"clouds\":{\"value\":\"%s\"},"
                        + "\"precipitation\":{\"mode\":\"%s\"%s,\"rate\":%s},\"thunder\":{\"value\":%s}%s",
                temperature, sky[0], sky[1], sky[2].equals("-") ? "" : ",\"intensity\":\"" + sky[2] + "\"", sky[3], sky[4],
                wind == null ? "" : ",\"wind\":{\"speed\":{\"value\":" + Double.parseDouble(wind) + "}}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        System.out.println("stub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
