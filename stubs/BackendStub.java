/*
 * Stand-in for the magazine app's backend server, which cannot be had here. JDK only:
 *
 *     java stubs/BackendStub.java [port] [purchases file]
 *
 * listens on localhost (defaults: port 8642, as R.string.backend_url says, and
 * stubs/purchases.tsv) and answers
 *   POST /reasons                              keeps the form-encoded purchase-failure reason;
 *   GET  /reasons                              lists the kept reasons, one body a line;
 *   GET  /purchases?user=U&magazine=M&type=T   the rows of the purchases file (user, magazine,
 *        type, product, tab-separated, read anew on every request) that match, as a JSON array
 *        of {"product": …}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class BackendStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        Path purchases = Path.of(args.length > 1 ? args[1] : "stubs/purchases.tsv");
        List<String> reasons = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/reasons", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                reasons.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                respond(exchange, "ok");
            } else {
                synchronized (reasons) {
                    respond(exchange, String.join("\n", reasons));
                }
            }
        });
        server.createContext("/purchases", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
            }
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String line : Files.readAllLines(purchases)) {
                String[] row = line.split("\t");
                if (row.length == 4 && row[0].equals(query.get("user")) && row[1].equals(query.get("magazine"))
                        && row[2].equals(query.get("type"))) {
                    json.add("{\"product\":\"" + row[3].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
                }
            }
            respond(exchange, json.toString());
        });
        server.start();
        System.out.println("Backend stand-in on http://localhost:" + port + "/ with " + purchases);
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
