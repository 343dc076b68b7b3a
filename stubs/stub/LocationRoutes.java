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
            for (String[] candidate : places) {
                if (candidate[0].equals(params.get("id"))) place = candidate;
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
        for (String[] place : places) {
            if (count == limit) break;
            if (!place[1].toLowerCase(Locale.ROOT).contains(text) && !place[2].toLowerCase(Locale.ROOT).contains(text)) continue;
            if (count++ > 0) out.append(',');
            out.append("{\"geoname_id\":").append(quote(place[0])).append(",\"name\":").append(quote(place[1]))
                    .append(",\"value\":").append(quote(place[2])).append(",\"feature_code\":").append(quote(place[3])).append('}');
        }
        return out.append(']').toString();
    }

    private static String[] nearest(List<String[]> places, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Math.toRadians(Double.parseDouble(place[4]) - lat);
            double dLon = Math.toRadians(Double.parseDouble(place[5]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    private static String record(String[] place) {
        StringBuilder out = new StringBuilder("{\"id\":").append(quote(place[0])).append(",\"name\":").append(quote(place[1]))
                .append(",\"path\":").append(quote(place[7])).append(",\"lat\":").append(place[4]).append(",\"lon\":").append(place[5])
                .append(",\"utcOffset\":").append(place[6]);
        if (place.length > 8 && !place[8].isEmpty()) out.append(",\"cityId\":").append(quote(place[8]));
        if (place.length > 9 && !place[9].isEmpty()) {
            out.append(",\"landscapes\":[");
            String[] ids = place[9].split(",");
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
