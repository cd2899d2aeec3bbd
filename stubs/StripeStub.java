// Stand-in for the Stripe API (layers.send-plan.stripe.api-base, layers.specialist.stripe.api-base),
// for tests and local runs only. Billing is never completed here: every Checkout session stays
// open and "unpaid", no payment, invoice or subscription ever exists and no webhook is ever sent.
//   POST /v1/checkout/sessions          -> {id: cs_test_…, url: <stub>/pay/<id>, status: open,
//                                           payment_status: unpaid, client_reference_id, metadata…}
//   GET  /v1/checkout/sessions/{id}     -> the same session, still unpaid (404 when unknown)
//   POST /v1/billing_portal/sessions    -> a portal session whose page lists no subscriptions
//   POST /v1/refunds, /v1/subscriptions/{id} -> 404 resource_missing (nothing was ever paid)
//   GET  /pay/{id}                      -> a page saying payment is unavailable in this stand-in
// Requests need "Authorization: Bearer sk_test_…" (401 otherwise), as Stripe's test mode does.
// Run: java stubs/StripeStub.java [port]      (default 12111)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StripeStub {

    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12111;
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StripeStub::handle);
        server.start();
        System.out.println("StripeStub on " + base);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("GET") && path.startsWith("/pay/")) {
            page(ex, "<h1>Payment unavailable</h1><p>This is a billing stand-in: no payment can be made here,"
                    + " and the order stays unpaid.</p>");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer sk_test_")) {
            error(ex, 401, "authentication_error", "Invalid API Key provided");
            return;
        }
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (method.equals("POST") && path.equals("/v1/checkout/sessions")) {
            String id = "cs_test_" + HexFormat.of().formatHex(bytes(16));
            StringBuilder meta = new StringBuilder();
            form.forEach((k, v) -> {
                if (k.startsWith("metadata[") && k.endsWith("]")) {
                    if (meta.length() > 0) meta.append(',');
                    meta.append(q(k.substring(9, k.length() - 1))).append(':').append(q(v));
                }
            });
            String json = "{\"id\":" + q(id) + ",\"object\":\"checkout.session\",\"url\":" + q(base + "/pay/" + id)
                    + ",\"mode\":" + q(form.getOrDefault("mode", "payment"))
                    + ",\"status\":\"open\",\"payment_status\":\"unpaid\",\"customer\":null,\"subscription\":null"
                    + ",\"payment_intent\":null,\"amount_total\":null"
                    + ",\"client_reference_id\":" + q(form.get("client_reference_id"))
                    + ",\"customer_email\":" + q(form.get("customer_email"))
                    + ",\"success_url\":" + q(form.get("success_url"))
                    + ",\"metadata\":{" + meta + "}}";
            SESSIONS.put(id, json);
            send(ex, 200, json);
        } else if (method.equals("GET") && path.startsWith("/v1/checkout/sessions/")) {
            String json = SESSIONS.get(path.substring("/v1/checkout/sessions/".length()));
            if (json == null) error(ex, 404, "invalid_request_error", "No such checkout.session");
            else send(ex, 200, json);
        } else if (method.equals("POST") && path.equals("/v1/billing_portal/sessions")) {
            String id = "bps_" + HexFormat.of().formatHex(bytes(12));
            send(ex, 200, "{\"id\":" + q(id) + ",\"object\":\"billing_portal.session\",\"url\":"
                    + q(base + "/pay/" + id) + ",\"return_url\":" + q(form.get("return_url")) + "}");
        } else {
            error(ex, 404, "invalid_request_error", "resource_missing: nothing was paid in this stand-in");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
        return out;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String q(String v) {
        if (v == null) return "null";
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void error(HttpExchange ex, int status, String type, String message) throws IOException {
        send(ex, status, "{\"error\":{\"type\":" + q(type) + ",\"message\":" + q(message) + "}}");
    }

    private static void page(HttpExchange ex, String html) throws IOException {
        byte[] b = ("<!doctype html><meta charset=utf-8><title>Stripe stand-in</title>" + html)
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
