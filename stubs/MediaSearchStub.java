/*
 * Stand-in for the Giphy and Unsplash search APIs that MediaProxyController calls, for tests and
 * local runs only. Answers, in the providers' JSON shapes, with a few made-up items:
 *   GET /giphy/v1/gifs/search?q=..&offset&limit&api_key   GET /giphy/v1/gifs/trending?...
 *   GET /unsplash/search/photos?query=..                   GET /unsplash/photos
 * Giphy needs api_key, Unsplash needs "Authorization: Client-ID <key>"; without them: 401.
 * Run: java stubs/MediaSearchStub.java [port=7890]
 * App settings: giphy.base-url=http://127.0.0.1:<port>/giphy/v1, giphy.api-key=any,
 *               unsplash.base-url=http://127.0.0.1:<port>/unsplash, unsplash.access-key=any
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MediaSearchStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7890;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MediaSearchStub::handle);
        server.start();
        System.out.println("Media search stub on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            int status = 200;
            String body;
            if (path.startsWith("/giphy/v1/gifs/")) {
                String word = path.endsWith("/search") ? q.getOrDefault("q", "") : "trending";
                if (q.getOrDefault("api_key", "").isBlank()) { status = 401; body = "{\"message\":\"No API key found in request\"}"; }
                else body = "{\"data\":[" + gif(word + "-1") + "," + gif(word + "-2") + "],\"pagination\":{\"total_count\":2,\"count\":2,\"offset\":"
                        + q.getOrDefault("offset", "0") + "},\"meta\":{\"status\":200,\"msg\":\"OK\"}}";
            } else if (path.equals("/unsplash/search/photos") || path.equals("/unsplash/photos")) {
                String word = path.endsWith("/search/photos") ? q.getOrDefault("query", "") : "latest";
                if (auth == null || !auth.startsWith("Client-ID ")) { status = 401; body = "{\"errors\":[\"OAuth error: The access token is invalid\"]}"; }
                else if (path.endsWith("/photos") && path.contains("search")) body = "{\"total\":2,\"total_pages\":1,\"results\":[" + photo(word + "-1") + "," + photo(word + "-2") + "]}";
                else body = "[" + photo(word + "-1") + "," + photo(word + "-2") + "]";
            } else { status = 404; body = "{\"error\":\"not found\"}"; }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        }
    }

    static String gif(String id) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"images\":{\"fixed_height\":{\"url\":\"https://media.example/" + id + ".gif\",\"width\":\"200\",\"height\":\"200\"}}}";
    }

    static String photo(String id) {
        return "{\"id\":\"" + id + "\",\"description\":\"" + id + "\",\"urls\":{\"small\":\"https://images.example/" + id + ".jpg\"},\"user\":{\"name\":\"Stub\"}}";
    }
}
