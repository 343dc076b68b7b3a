package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the stand-in server's routes share: the requests a route served, and answering one. */
abstract class Route {
    private final List<String> requests = new ArrayList<>();

    /** The requests served so far, as path?query. */
    synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    synchronized void log(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().toString());
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the body, of the content type when not null. */
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println("stub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
