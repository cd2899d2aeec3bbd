// Stand-in for the licence issuer that LicenseIssuerClient calls (issuer.base-url =
// http://127.0.0.1:<port>), for tests and local runs only. It issues nothing: every request,
// including POST /api/licenses/issue, is refused with 403 {"error": "licence issuing refused"}.
// Run: java stubs/LicenseIssuerStub.java <port>
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseIssuerStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] body = "{\"error\":\"licence issuing refused\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(403, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Licence issuer stub (always refuses) on http://127.0.0.1:" + port);
    }
}
