package com.eldanix.network;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.eldanix.LayersApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Node B of the network job tests: a second server program, started once per test JVM in this JVM on
 * the port of jobs/network.properties, its tables in schema network_b of the test database. Node A is
 * the tests' own program; {@link #link} tells it its address and makes the two mutually confirmed
 * contacts, as their operators would.
 */
final class NetworkNodes {

    static final Properties P = new Properties();
    static final ObjectMapper JSON = new ObjectMapper();
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static final int B_PORT;
    static final String B;
    static final String ADMIN_USER;
    static final String ADMIN_PASSWORD;

    /** Node A's contact id of B and B's of A, once linked. */
    static String contactOfB;
    static String contactOfA;
    static String nodeA;
    static String nodeB;

    static {
        try (InputStream in = NetworkNodes.class.getResourceAsStream("/jobs/network.properties");
             InputStream admin = NetworkNodes.class.getResourceAsStream("/jobs/admin.properties")) {
            P.load(in);
            P.load(admin);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        B_PORT = Integer.parseInt(P.getProperty("layers.test.network.node-b-port"));
        B = "http://127.0.0.1:" + B_PORT;
        ADMIN_USER = P.getProperty("admin.username");
        ADMIN_PASSWORD = P.getProperty("admin.password");
        startNodeB();
    }

    private static void startNodeB() {
        String url = System.getenv().getOrDefault("LAYERS_TEST_DB_URL", "jdbc:postgresql://localhost:5432/layers_test");
        String user = System.getenv().getOrDefault("LAYERS_TEST_DB_USERNAME", "layers");
        String password = System.getenv().getOrDefault("LAYERS_TEST_DB_PASSWORD", "layers");
        try (Connection c = DriverManager.getConnection(url, user, password); Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS network_b CASCADE");
            st.execute("CREATE SCHEMA network_b");
            byte[] secret = new byte[64];
            new SecureRandom().nextBytes(secret);
            String jwt = Base64.getEncoder().encodeToString(secret);
            List<String> args = new ArrayList<>(List.of(
                    "--server.port=" + B_PORT,
                    "--spring.datasource.url=" + url + (url.contains("?") ? "&" : "?") + "currentSchema=network_b,public",
                    "--spring.datasource.username=" + user, "--spring.datasource.password=" + password,
                    // A schema of its own in the test database, built by Hibernate as on a fresh installation.
                    "--spring.jpa.properties.hibernate.default_schema=network_b",
                    "--spring.flyway.enabled=false", "--spring.jpa.hibernate.ddl-auto=update",
                    "--spring.jpa.properties.hibernate.hbm2ddl.auto=update",
                    "--stability.server.jpa-ddl.guard.enabled=false", "--layers.selfhosted.bootstrap.mode=true",
                    "--app.jwtSecret=" + jwt, "--admin.jwtSecret=" + jwt,
                    "--file.storage.location=" + Files.createTempDirectory("layers-node-b"),
                    "--spring.mail.host=127.0.0.1", "--spring.mail.port=" + System.getProperty("layers.test.smtp-port", "3025"),
                    "--admin.username=" + ADMIN_USER, "--admin.password=" + ADMIN_PASSWORD,
                    "--network.node.name=Beta Org", "--network.node.handle=beta",
                    "--network.node.endpoint=" + B, "--network.node.contact.address=office@beta.example"));
            for (String key : P.stringPropertyNames()) {
                if (key.startsWith("network.") && !key.startsWith("network.node.")) {
                    args.add("--" + key + "=" + P.getProperty(key));
                }
            }
            // Node A's logging stays as it is: node B leaves the logging system alone.
            System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
            try {
                new SpringApplicationBuilder(LayersApplication.class).profiles("server").run(args.toArray(String[]::new));
            } finally {
                System.clearProperty("org.springframework.boot.logging.LoggingSystem");
            }
        } catch (Exception e) {
            throw new IllegalStateException("node B did not start", e);
        }
    }

    /**
     * Gives node A (the tests' program on {@code portA}) its address, lets A's operator add B and ask
     * for confirmation, and B's operator accept it; once per JVM.
     */
    static synchronized void link(NodeIdentityService identityA, int portA) throws Exception {
        if (contactOfB != null) return;
        String a = "http://127.0.0.1:" + portA;
        identityA.configure(P.getProperty("network.node.name"), a, null);
        nodeA = JSON.readTree(send(a, "GET", "/v1/node/identity", null, null).body()).path("nodeId").asText();
        nodeB = JSON.readTree(send(B, "GET", "/v1/node/identity", null, null).body()).path("nodeId").asText();
        String adminA = admin(a);
        String adminB = admin(B);
        contactOfB = ok(send(a, "POST", "/v1/network/contacts/add", adminA, Map.of("handle", B))).path("contact").path("contactId").asText();
        ok(send(a, "POST", "/v1/network/contacts/" + contactOfB + "/request-confirmation", adminA, Map.of("message", "Alpha here")));
        JsonNode inbound = ok(send(B, "GET", "/v1/network/contact-requests?direction=INBOUND&status=NEW", adminB, null)).path("requests");
        for (JsonNode r : inbound) {
            if (nodeA.equals(r.path("senderNodeId").asText())) {
                contactOfA = ok(send(B, "POST", "/v1/network/contact-requests/" + r.path("id").asText() + "/accept", adminB, null))
                        .path("request").path("contactId").asText();
            }
        }
        // B is also the neighbour A asks about the network (directory and knowledge gossip).
        ok(send(a, "POST", "/v1/network/directory/hosts", adminA, Map.of("baseUrl", B, "label", "beta")));
        ok(send(a, "POST", "/v1/network/directory/refresh", adminA, null));
        // A learns B's card (its encryption key) from B's signed snapshot, which A's gossip worker pulls.
        awaitPullFromB(a, adminA);
    }

    /** Waits until A's gossip worker has pulled B's signed snapshot; returns A's last peers view. */
    static JsonNode awaitPullFromB(String a, String adminA) throws Exception {
        JsonNode peers = null;
        for (int i = 0; i < 60; i++) {
            peers = ok(send(a, "GET", "/v1/network/knowledge/peers", adminA, null));
            for (JsonNode e : peers.path("recentEvents")) {
                if ("PULL".equals(e.path("direction").asText()) && "ACCEPTED".equals(e.path("outcome").asText())
                        && nodeB.equals(e.path("peerNodeId").asText())) return peers;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("A pulled no snapshot of B: " + peers);
    }

    /** The service operator's admin token of a node (sent as the adminToken cookie on /v1/network). */
    static String admin(String base) throws Exception {
        HttpResponse<String> r = send(base, "POST", "/data/auth/admin/login?username=" + ADMIN_USER + "&password="
                + URLEncoder.encode(ADMIN_PASSWORD, StandardCharsets.UTF_8) + "&bearer=true", null, null);
        return ok(r).path("token").asText();
    }

    /** A request to a node; {@code adminToken} goes as the admin cookie. */
    static HttpResponse<String> send(String base, String method, String path, String adminToken, Object body) throws Exception {
        return request(base, method, path, adminToken, null, body);
    }

    /** A request to a node as a signed-in user ({@code bearer} access token). */
    static HttpResponse<String> asUser(String base, String method, String path, String bearer, Object body) throws Exception {
        return request(base, method, path, null, bearer, body);
    }

    private static HttpResponse<String> request(String base, String method, String path, String adminToken, String bearer,
                                                Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (adminToken != null) b.header("Cookie", "adminToken=" + adminToken);
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        String payload = body == null ? null : body instanceof String s ? s : JSON.writeValueAsString(body);
        if (payload != null) b.header("Content-Type", "application/json");
        b.method(method, payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(payload));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode ok(HttpResponse<String> r) throws Exception {
        if (r.statusCode() / 100 != 2) throw new IllegalStateException(r.uri() + " -> " + r.statusCode() + " " + r.body());
        return JSON.readTree(r.body());
    }

    /** A new account on node B; returns its access token and e-mail. */
    static String[] signUpAtB(String name) throws Exception {
        String email = name.toLowerCase() + "-" + java.util.UUID.randomUUID().toString().substring(0, 8) + "@beta.example";
        String token = ok(send(B, "POST", "/v1/register", null, Map.of("email", email, "password", "Secret#Pass123", "name", name)))
                .path("accessToken").asText();
        return new String[] {token, email};
    }

    private NetworkNodes() {
    }
}
