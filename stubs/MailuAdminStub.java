// Stand-in for the Mailu admin API (v1) that MailuClient talks to: layers.mail-hosting.mailu-api-url
// pointed at http://127.0.0.1:<port>/api/v1. Keeps the users (mailboxes) it is asked to create in
// memory for as long as it runs. Any non-empty Bearer token is accepted.
//   POST /user {email, raw_password, displayed_name, comment, ...} -> 200, 409 when it exists
//   GET /user/{email} -> 200 {email, comment, ...} or 404
//   PATCH /user/{email} {raw_password} -> 200 or 404
//   DELETE /user/{email} -> 200 or 404
// Run: java stubs/MailuAdminStub.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailuAdminStub {

    private static final Map<String, Map<String, String>> USERS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MailuAdminStub::handle);
        server.start();
        System.out.println("Mailu admin stub on http://127.0.0.1:" + port + "/api/v1");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                reply(ex, 401, "{\"code\":401,\"message\":\"Unauthorized\"}");
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            int at = path.indexOf("/user");
            if (at < 0) {
                reply(ex, 404, "{\"code\":404,\"message\":\"Not found\"}");
                return;
            }
            String rest = path.substring(at + "/user".length());
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (rest.isEmpty() || rest.equals("/")) {
                if (!method.equals("POST")) {
                    reply(ex, 405, "{}");
                    return;
                }
                String email = field(body, "email");
                if (email == null || !email.contains("@")) {
                    reply(ex, 400, "{\"code\":400,\"message\":\"email required\"}");
                    return;
                }
                Map<String, String> user = new ConcurrentHashMap<>();
                user.put("email", email.toLowerCase());
                user.put("comment", nz(field(body, "comment")));
                user.put("displayed_name", nz(field(body, "displayed_name")));
                user.put("raw_password", nz(field(body, "raw_password")));
                if (USERS.putIfAbsent(email.toLowerCase(), user) != null) {
                    reply(ex, 409, "{\"code\":409,\"message\":\"Duplicate user\"}");
                    return;
                }
                System.out.println("created " + email);
                reply(ex, 200, "{\"code\":200,\"message\":\"User created successfully\"}");
                return;
            }
            String email = URLDecoder.decode(rest.substring(1), StandardCharsets.UTF_8).toLowerCase();
            Map<String, String> user = USERS.get(email);
            switch (method) {
                case "GET" -> {
                    if (user == null) reply(ex, 404, "{\"code\":404,\"message\":\"User not found\"}");
                    else reply(ex, 200, "{\"email\":" + quote(user.get("email")) + ",\"comment\":"
                            + quote(user.get("comment")) + ",\"displayed_name\":" + quote(user.get("displayed_name"))
                            + ",\"enabled\":true,\"enable_imap\":true,\"enable_pop\":false}");
                }
                case "PATCH" -> {
                    if (user == null) {
                        reply(ex, 404, "{\"code\":404,\"message\":\"User not found\"}");
                        return;
                    }
                    String password = field(body, "raw_password");
                    if (password != null) user.put("raw_password", password);
                    reply(ex, 200, "{\"code\":200,\"message\":\"User updated successfully\"}");
                }
                case "DELETE" -> {
                    if (USERS.remove(email) == null) reply(ex, 404, "{\"code\":404,\"message\":\"User not found\"}");
                    else reply(ex, 200, "{\"code\":200,\"message\":\"User deleted successfully\"}");
                }
                default -> reply(ex, 405, "{}");
            }
        }
    }

    // Top-level string field of a flat JSON object.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    private static String quote(String value) {
        return "\"" + nz(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
