/*
 * Stand-in for the app's content and video servers (the *.example hosts in Utils), which can't be had here.
 * It answers on this machine's loopback from catalogue.tsv (one episode a line: title, cover, the links of
 * the four video servers) and videos.tsv (server, link, video file) beside it, and serves covers/.
 * Run from the project's root: java stubs/server/drama/StubServer.java [port]
 */
package drama;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    static final Path DIR = Paths.get("stubs", "server");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        List<String[]> catalogue = rows("catalogue.tsv");
        List<String[]> videos = rows("videos.tsv");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/covers/") && Files.isRegularFile(DIR.resolve(path.substring(1)))) {
                answer(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve(path.substring(1))));
            } else if (path.equals("/json/update_2.php")) {
                int page = Integer.parseInt(query.getOrDefault("page", "0"));
                answer(exchange, 200, "application/json", json(catalogue.subList(
                        Math.min(page, catalogue.size()), Math.min(page + 10, catalogue.size())), host));
            } else if (path.equals("/json/list_eps_22.php")) {
                String cover = query.getOrDefault("q", "");
                List<String[]> episodes = new ArrayList<>();
                for (String[] row : catalogue) {
                    if (cover.endsWith("/covers/" + row[1])) {
                        episodes.add(row);
                    }
                }
                answer(exchange, 200, "application/json", json(episodes, host));
            } else if (path.equals("/json/request.php")) {
                answer(exchange, 200, "text/html", ("<h3>Request film / drama</h3><p>Tulis judul yang kamu mau di ulasan "
                        + "Play Store <b>" + query.get("ini") + "</b>, nanti kami tambahkan.</p>").getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/json/server[1-4]\\.php")) {
                String found = "&ealah=penuh";
                for (String[] video : videos) {
                    if (path.equals("/json/server" + video[0] + ".php") && video[1].equals(query.get("link"))) {
                        found = host + "/videos/" + video[2];
                    }
                }
                answer(exchange, 200, "text/plain", found.getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return params;
    }

    static byte[] json(List<String[]> rows, String host) {
        StringBuilder out = new StringBuilder("[");
        for (String[] row : rows) {
            out.append(out.length() > 1 ? "," : "").append("{\"title\":").append(quote(row[0]))
                    .append(",\"image\":").append(quote(host + "/covers/" + row[1]))
                    .append(",\"link\":").append(quote(row[2])).append("}");
        }
        return out.append("]").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
