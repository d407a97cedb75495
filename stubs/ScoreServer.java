/*
 * Stand-in for the game's score server, which can't be had here. It is not the real service: it
 * takes the score submissions that EDUBlaster posts, prints each one, and answers with one line
 * built from the handle and score it received. The form's handle comes URL-encoded, as a form does,
 * and is decoded for the answer; the query's timestamp is printed as it was sent.
 *
 * Run: java stubs/ScoreServer.java PORT
 * Point the game at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (see README.md).
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    static final String PATH = "/games/EDUBlaster/submit_score.cfm";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("Score server stand-in listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the whole URL; only its path is matched.
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, "Not found");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "POST only");
            return;
        }
        Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        System.out.println("Submission: V=" + query.get("V") + " timestamp=" + query.get("timestamp") + " " + form);
        reply(exchange, 200, "Thank you " + URLDecoder.decode(form.get("Handle"), StandardCharsets.UTF_8) + ", your score of " + form.get("score") + " was received.");
    }

    /** Splits name=value pairs joined by '&', as they come, without decoding. */
    static Map<String, String> fields(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return fields;
    }

    static void reply(HttpExchange exchange, int status, String line) throws IOException {
        byte[] body = line.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
