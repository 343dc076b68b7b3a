package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the landscape comments server, on the landscape server's address: answers from
 * comments/comments.tsv under the stub's data folder (landscape short id, comment id in hex,
 * author, text; one comment a line).
 *
 * GET /comments/shortId: a JSON array of that landscape's comments in file order, with the fields
 * id, author and text; [] for a landscape without comments.
 */
final class CommentsRoute {
    private final File commentsFile;

    CommentsRoute(File dataDir) {
        commentsFile = new File(dataDir, "comments/comments.tsv");
    }

    void register(HttpServer server) {
        server.createContext("/comments/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String landscape = exchange.getRequestURI().getPath().substring("/comments/".length());
        StringBuilder out = new StringBuilder("[");
        for (String line : Files.readAllLines(commentsFile.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", -1);
            if (fields.length < 4 || !fields[0].equals(landscape)) continue;
            if (out.length() > 1) out.append(',');
            out.append("{\"id\":").append(Route.quote(fields[1])).append(",\"author\":").append(Route.quote(fields[2]))
                    .append(",\"text\":").append(Route.quote(fields[3])).append('}');
        }
        Route.sendJson(exchange, 200, out.append(']').toString());
    }
}
