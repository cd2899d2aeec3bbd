// Stand-in for the outside payment services, for tests and local runs only. Nothing is ever paid here.
//  1. The Mayak payment provider API that MayakClient calls (payments.mayak.base-url =
//     http://127.0.0.1:<port>/mayak):
//       POST /mayak/auth/login {login, password, fingerprint}  -> {token}
//       GET  /mayak/products/{code}/schedule                  -> [{tariff_list:[{id, price, currency}]}]
//            (tariffs "1" and "2" at 990 and 2990, currency 643)
//       POST /mayak/orders {product, tariff, ...}             -> {order_id, payment_url}
//       GET  /mayak/orders/{id}?email=                        -> {status: 1}  (created, never 4 = paid)
//     Calls after login need "Authorization: Bearer <token>".
//  2. The billing service behind BillingProxyController (pay.proxy.base-url = http://127.0.0.1:<port>):
//       any /api/billing/** -> 200 {"paid": false, "status": "UNPAID", "plan": "FREE"}
// Run: java stubs/PaymentsStub.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PaymentsStub {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> ORDERS = ConcurrentHashMap.newKeySet();
    private static final AtomicLong NEXT_ORDER = new AtomicLong(100000);
    private static int port;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mayak/", PaymentsStub::mayak);
        server.createContext("/api/billing", ex -> answer(ex, 200, "{\"paid\":false,\"status\":\"UNPAID\",\"plan\":\"FREE\"}"));
        server.createContext("/", ex -> answer(ex, 404, "{\"error\":\"not found\"}"));
        server.start();
        System.out.println("Payments stub on http://127.0.0.1:" + port + " (Mayak under /mayak, billing under /api/billing)");
    }

    private static void mayak(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring("/mayak".length());
        ex.getRequestBody().readAllBytes();
        if ("POST".equals(method) && path.equals("/auth/login")) {
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            answer(ex, 200, "{\"token\":\"" + token + "\"}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !TOKENS.contains(auth.substring(7))) {
            answer(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        if ("GET".equals(method) && path.matches("/products/[^/]+/schedule")) {
            answer(ex, 200, "[{\"tariff_list\":[{\"id\":\"1\",\"price\":990,\"currency\":\"643\"},"
                    + "{\"id\":\"2\",\"price\":2990,\"currency\":\"643\"}]}]");
        } else if ("POST".equals(method) && path.equals("/orders")) {
            String id = String.valueOf(NEXT_ORDER.incrementAndGet());
            ORDERS.add(id);
            answer(ex, 200, "{\"order_id\":\"" + id + "\",\"payment_url\":\"http://127.0.0.1:" + port + "/mayak/pay/" + id + "\"}");
        } else if ("GET".equals(method) && path.startsWith("/orders/")) {
            String id = path.substring("/orders/".length());
            if (ORDERS.contains(id)) {
                answer(ex, 200, "{\"order_id\":\"" + id + "\",\"status\":1}");
            } else {
                answer(ex, 404, "{\"error\":\"order not found\"}");
            }
        } else {
            answer(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
