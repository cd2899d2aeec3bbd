// Stand-in for the Telegram Bot API (api.telegram.org), for tests and local runs only: set
// layers.reminders.telegram.api-base=http://127.0.0.1:<port>. Nothing reaches Telegram; each message
// is kept in memory:
//   POST /bot<token>/sendMessage (JSON: chat_id, text, reply_markup...) -> {"ok":true,"result":{message}}
//   any other /bot<token>/<method> -> 404 {"ok":false,...} as the Bot API answers an unknown method
//   GET /messages -> JSON array of {"token":..., "message": <the request body as sent>}
//   DELETE /messages -> forgets them
// Run: java stubs/TelegramBotApiStub.java <port>      (default 8098)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelegramBotApiStub {
    private static final List<String> KEPT = new ArrayList<>();
    private static final Pattern CALL = Pattern.compile("/bot([^/]+)/(\\w+)");
    private static final Pattern CHAT_ID = Pattern.compile("\"chat_id\"\\s*:\\s*(-?\\d+|\"[^\"]*\")");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/messages", ex -> {
            synchronized (KEPT) {
                if ("DELETE".equals(ex.getRequestMethod())) KEPT.clear();
                reply(ex, 200, "[" + String.join(",", KEPT) + "]");
            }
        });
        server.createContext("/", ex -> {
            Matcher m = CALL.matcher(ex.getRequestURI().getPath());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!m.matches() || !"sendMessage".equals(m.group(2)) || !"POST".equals(ex.getRequestMethod())) {
                reply(ex, 404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}");
                return;
            }
            Matcher chat = CHAT_ID.matcher(body);
            if (!body.startsWith("{") || !chat.find()) {
                reply(ex, 400, "{\"ok\":false,\"error_code\":400,\"description\":\"Bad Request: chat_id is empty\"}");
                return;
            }
            int id;
            synchronized (KEPT) {
                KEPT.add("{\"token\":\"" + m.group(1).replace("\"", "") + "\",\"message\":" + body + "}");
                id = KEPT.size();
            }
            reply(ex, 200, "{\"ok\":true,\"result\":{\"message_id\":" + id + ",\"chat\":{\"id\":" + chat.group(1)
                    + "},\"date\":" + System.currentTimeMillis() / 1000 + "}}");
        });
        server.start();
        System.out.println("Telegram Bot API stub on http://127.0.0.1:" + port);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
