package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.HashMap;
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
 * GET /weather?request=providers&location=ID: {"current": [{"id", "name"}, ...], "forecast": [...],
 * "stations": [{"id", "name", "provider"}, ...]}, the providers of the place's file
 * (providers.current, providers.forecast, named in weather/providers.properties) and its stations.
 * A provider=P parameter adds that provider's bias from providers.properties to the temperatures;
 * station=S gives those of that station of the place (offset by its degrees from the place file).
 * 404 for a place with no data file, 400 for another request.
 */
final class WeatherRoute extends Route {
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    private final File dir;

    WeatherRoute(File dataDir) {
        dir = new File(dataDir, "weather");
    }

    void register(HttpServer server) {
        server.createContext("/weather", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        log(exchange);
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int i = pair.indexOf('=');
            params.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
        }
        String location = params.getOrDefault("location", "");
        File file = new File(dir, location + ".properties");
        if (!location.matches("[0-9A-Za-z_-]+") || !file.isFile()) {
            sendJson(exchange, 404, "{\"error\":\"no weather for location " + location.replace("\"", "") + "\"}");
            return;
        }
        Properties place = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            place.load(in);
        }
        Properties providers = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "providers.properties"))) {
            providers.load(in);
        }
        long now = System.currentTimeMillis();
        String request = params.get("request");
        if ("providers".equals(request)) {
            sendJson(exchange, 200, providers(place, providers));
            return;
        }
        double offset = 0;
        if (params.containsKey("station")) {
            String[] station = station(place, params.get("station"));
            if (station == null) {
                sendJson(exchange, 404, "{\"error\":\"no station " + params.get("station").replace("\"", "") + "\"}");
                return;
            }
            offset = Double.parseDouble(station[2]);
        } else if (params.containsKey("provider")) {
            String provider = providers.getProperty(params.get("provider"));
            offset = provider == null ? 0 : Double.parseDouble(provider.trim().split("\\s+", 2)[0]);
        }
        if ("current".equals(request)) {
            sendJson(exchange, 200, "{\"weather\":{" + updateTime(now - now % (10 * MINUTE)) + "," + weather(place, now, now, offset) + "}}");
        } else if ("forecast".equals(request)) {
            StringBuilder intervals = new StringBuilder();
            long start = now - now % (3 * HOUR);
            for (int i = 0; i < 40; i++, start += 3 * HOUR) {
                if (i > 0) intervals.append(',');
                intervals.append("{\"start\":\"").append(Instant.ofEpochMilli(start)).append("\",\"end\":\"")
                        .append(Instant.ofEpochMilli(start + 3 * HOUR)).append("\",\"weather\":{")
                        .append(weather(place, start, start + 3 * HOUR / 2, offset)).append("}}");
            }
            sendJson(exchange, 200, "{\"weather\":{" + updateTime(now - now % HOUR) + ",\"intervals\":[" + intervals + "]}}");
        } else {
            sendJson(exchange, 400, "{\"error\":\"unknown request " + String.valueOf(request).replace("\"", "") + "\"}");
        }
    }

    private static String updateTime(long time) {
        return "\"updateTime\":{\"value\":\"" + Instant.ofEpochMilli(time) + "\"}";
    }

    /** The place's providers for each request and its stations. */
    private static String providers(Properties place, Properties providers) {
        StringBuilder out = new StringBuilder("{");
        for (String request : new String[]{"current", "forecast"}) {
            out.append('"').append(request).append("\":[");
            String list = place.getProperty("providers." + request, "").trim();
            String[] ids = list.isEmpty() ? new String[0] : list.split("\\s+");
            for (int i = 0; i < ids.length; i++) {
                String name = providers.getProperty(ids[i], "0 " + ids[i]).trim().split("\\s+", 2)[1];
                out.append(i > 0 ? "," : "").append("{\"id\":\"").append(ids[i]).append("\",\"name\":\"").append(name).append("\"}");
            }
            out.append("],");
        }
        out.append("\"stations\":[");
        for (int i = 1; place.getProperty("station." + i) != null; i++) {
            String[] station = place.getProperty("station." + i).trim().split("\\s+", 4);
            out.append(i > 1 ? "," : "").append("{\"id\":\"").append(station[0]).append("\",\"name\":\"").append(station[3])
                    .append("\",\"provider\":\"").append(station[1]).append("\"}");
        }
        return out.append("]}").toString();
    }

    /** The place's station with the id: id, provider, degrees warmer than the place, name. */
    private static String[] station(Properties place, String id) {
        for (int i = 1; place.getProperty("station." + i) != null; i++) {
            String[] station = place.getProperty("station." + i).trim().split("\\s+", 4);
            if (station[0].equals(id)) return station;
        }
        return null;
    }

    /**
     * The sky of the 6 hours holding skyTime, and the temperature at temperatureTime: the mean
     * plus half the span on a daily wave, lowest at 3 and highest at 15 local time, plus offset; the
     * place's wind speed in m/s.
     */
    private static String weather(Properties place, long skyTime, long temperatureTime, double offset) {
        double mean = Double.parseDouble(place.getProperty("temperature")) + offset;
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
}
