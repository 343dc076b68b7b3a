package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the location server: answers from the places in location/places.tsv under the
 * stub's data folder. The app's location server setting points at baseUrl + "/location".
 *
 * GET /location/search?q=text[&limit=n]: a JSON array of the places whose name or display text
 * contains the text (any case), with the fields geoname_id, name, value and feature_code.
 * GET /location/info?id=id: the server record of that place (id, name, path, lat, lon,
 * utcOffset, cityId for a district, and landscapes [{landscapeId}] for a place that has them); 404
 * for an unknown id.
 * GET /location/info?lat=x&lon=y: the record of the place nearest to the point.
 */
final class LocationRoutes extends Route {
    private final File placesFile;

    LocationRoutes(File dataDir) {
        placesFile = new File(dataDir, "location/places.tsv");
    }

    void register(HttpServer server) {
        server.createContext("/location/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        log(exchange);
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        List<String[]> places = placesFile.isFile() ? readPlaces() : new ArrayList<>();
        if (path.equals("/location/search") && params.containsKey("q")) {
            sendJson(exchange, 200, search(places, params));
            return;
        }
        String[] place = null;
        if (path.equals("/location/info") && params.containsKey("id")) {
            for (String[] p : places) {
                if (p[0].equals(params.get("id"))) place = p;
            }
        } else if (path.equals("/location/info") && params.containsKey("lat") && params.containsKey("lon")) {
            place = nearest(places, Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
        }
        if (place == null) {
            sendJson(exchange, 404, "{\"error\":\"location not found\"}");
            return;
        }
        sendJson(exchange, 200, record(place));
    }

    private static String search(List<String[]> places, Map<String, String> params) {
        String text = params.get("q").toLowerCase(Locale.ROOT);
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;
        StringBuilder out = new StringBuilder("[");
        int count = 0;
        for (String[] p : places) {
            if (count == limit) break;
            if (!p[1].toLowerCase(Locale.ROOT).contains(text) && !p[2].toLowerCase(Locale.ROOT).contains(text)) continue;
            if (count++ > 0) out.append(',');
            out.append("{\"geoname_id\":").append(quote(p[0])).append(",\"name\":").append(quote(p[1]))
                    .append(",\"value\":").append(quote(p[2])).append(",\"feature_code\":").append(quote(p[3])).append('}');
        }
        return out.append(']').toString();
    }

    private static String[] nearest(List<String[]> places, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] p : places) {
            double dLat = Math.toRadians(Double.parseDouble(p[4]) - lat);
            double dLon = Math.toRadians(Double.parseDouble(p[5]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = p;
            }
        }
        return best;
    }

    private static String record(String[] p) {
        StringBuilder out = new StringBuilder("{\"id\":").append(quote(p[0])).append(",\"name\":").append(quote(p[1]))
                .append(",\"path\":").append(quote(p[7])).append(",\"lat\":").append(p[4]).append(",\"lon\":").append(p[5])
                .append(",\"utcOffset\":").append(p[6]);
        if (p.length > 8 && !p[8].isEmpty()) out.append(",\"cityId\":").append(quote(p[8]));
        if (p.length > 9 && !p[9].isEmpty()) {
            out.append(",\"landscapes\":[");
            String[] ids = p[9].split(",");
            for (int i = 0; i < ids.length; i++) out.append(i > 0 ? "," : "").append("{\"landscapeId\":").append(quote(ids[i])).append('}');
            out.append(']');
        }
        return out.append('}').toString();
    }

    private List<String[]> readPlaces() throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(placesFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) places.add(line.split("\t", -1));
        }
        return places;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
