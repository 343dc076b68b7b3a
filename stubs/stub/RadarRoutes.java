package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the radar server, inside StubServer; the radar screen's base address is
 * baseUrl + "/radar".
 *
 * GET /radar/capabilities?category=c&api=n: the source ("nws" for category us, "foreca" otherwise)
 * and the FRAME_COUNT frames ending at the current 10 minutes, oldest first, each with its id
 * (its time), its time (UTC ms) and live (the newest).
 * GET /radar/tiles/frame/z/x/y.png: a 256 pixel PNG, a translucent rain patch whose colour and place
 * follow the frame's time; 404 for a frame id that is no frame time or tile numbers out of range.
 *
 * Tests can make the next requests fail (HTTP 500): failCapabilities(n), failTile(z, x, y, n).
 */
public final class RadarRoutes {
    public static final int FRAME_COUNT = 6;
    public static final long FRAME_STEP_MS = 10 * 60 * 1000L;
    private static final Pattern TILE = Pattern.compile("/radar/tiles/(\\d+)/(\\d+)/(\\d+)/(\\d+)\\.png");

    private int capabilitiesFailures;
    private final Map<String, Integer> tileFailures = new HashMap<>();

    void register(HttpServer server) {
        server.createContext("/radar/", this::handle);
    }

    public synchronized void failCapabilities(int count) {
        capabilitiesFailures = count;
    }

    public synchronized void failTile(int z, int x, int y, int count) {
        tileFailures.put(z + "/" + x + "/" + y, count);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/radar/capabilities")) {
            if (takeFailure(null)) {
                Route.sendJson(exchange, 500, "{\"error\":\"unavailable\"}");
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            boolean us = query != null && query.matches("(.*&)?category=us(&.*)?");
            Route.sendJson(exchange, 200, capabilities(us ? "nws" : "foreca"));
            return;
        }
        Matcher tileMatch = TILE.matcher(path);
        if (!tileMatch.matches()) {
            Route.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long time = Long.parseLong(tileMatch.group(1));
        int z = Integer.parseInt(tileMatch.group(2));
        int x = Integer.parseInt(tileMatch.group(3));
        int y = Integer.parseInt(tileMatch.group(4));
        if (time % FRAME_STEP_MS != 0 || z > 20 || x >= (1 << z) || y >= (1 << z)) {
            Route.send(exchange, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
        } else if (takeFailure(z + "/" + x + "/" + y)) {
            Route.send(exchange, 500, "text/plain", "Tile failed".getBytes(StandardCharsets.UTF_8));
        } else {
            Route.send(exchange, 200, "image/png", tile(time / FRAME_STEP_MS, x, y));
        }
    }

    private synchronized boolean takeFailure(String tile) {
        int left = tile == null ? capabilitiesFailures : tileFailures.getOrDefault(tile, 0);
        if (left <= 0) return false;
        if (tile == null) capabilitiesFailures--;
        else tileFailures.put(tile, left - 1);
        return true;
    }

    private static String capabilities(String source) {
        long newest = System.currentTimeMillis() / FRAME_STEP_MS * FRAME_STEP_MS;
        StringBuilder out = new StringBuilder("{\"source\":\"" + source + "\",\"frames\":[");
        for (int i = FRAME_COUNT - 1; i >= 0; i--) {
            long time = newest - i * FRAME_STEP_MS;
            out.append("{\"id\":\"").append(time).append("\",\"time\":").append(time)
                    .append(",\"live\":").append(i == 0).append(i == 0 ? "}" : "},");
        }
        return out.append("]}").toString();
    }

    private static byte[] tile(long step, int x, int y) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((step % 12) / 12f, 0.8f, 0.9f));
        int shift = (int) (step % 8) * 16;
        graphics.fillOval(24 + shift, 40 + (x + y) % 3 * 30, 120, 90);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
