/*
 * Tests form webhooks against a local HTTP receiver that is started before each test and stopped
 * after it. The receiver records each request's path, X-Layers event, timestamp and signature
 * headers, and body into inbox, and answers with the status held in answer, so a test can make a
 * delivery fail. The tests cover a failed ping kept pending, secret rotation and signature checks,
 * paused and deleted hooks, the per-form hook limit, URL checks and access by a stranger.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules of form webhooks: failures recorded for retry, pause, secret rotation, the no-hook cache, limits, access. */
class FormWebhookRulesTest extends TasksFormsSupport {

    /**
     * Each entry holds path, event, timestamp, signature and body, in that order, and the tests
     * read the fields by position.
     */
    final LinkedBlockingQueue<String[]> inbox = new LinkedBlockingQueue<>();
    /**
     * Status the receiver returns to every request, so setting it changes the answer for the next
     * delivery.
     */
    final AtomicInteger answer = new AtomicInteger(200);
    HttpServer receiver;
    String form;

    @BeforeEach
    void start() throws Exception {
        // Port 0 takes a free port, which at() reads back to build hook URLs.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            inbox.add(new String[] {ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("X-Layers-Event"),
                    ex.getRequestHeaders().getFirst("X-Layers-Timestamp"), ex.getRequestHeaders().getFirst("X-Layers-Signature"), body});
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(answer.get(), -1);
            ex.close();
        });
        receiver.start();
        signUpWithWorkspace("Hal");
        form = ok(call("POST", "/v1/forms", token, Map.of("name", "Hooks", "parentId", workspaceId, "parentType", 1)))
                .path("id").asText();
    }

    @AfterEach
    void stop() {
        receiver.stop(0);
    }

    String at(String path) {
        return "http://127.0.0.1:" + receiver.getAddress().getPort() + path;
    }

    JsonNode hook(String path) throws Exception {
        return ok(call("POST", "/v1/forms/" + form + "/webhooks", token, Map.of("url", at(path))));
    }

    /**
     * An anonymous final submission, used to produce a submitted response for the form's hooks.
     */
    void submit() throws Exception {
        ok(call("POST", "/v1/forms/data/" + form + "/submissions", null, Map.of("data", "{\"a\":1}", "visitorId", "v", "isSubmitted", true)));
    }

    @Test
    void failedPingIsKeptForRetryAndRotatedSecretSigns() throws Exception {
        String id = hook("/a").path("id").asText();
        answer.set(500);
        // With the receiver returning 500 the ping is kept: it stays PENDING with one attempt and
        // status 500 recorded, and deliveredAt stays null.
        JsonNode failed = ok(call("POST", "/v1/forms/" + form + "/webhooks/" + id + "/test", token, null));
        assertEquals("PENDING", failed.path("status").asText());
        assertEquals(500, failed.path("lastStatusCode").asInt());
        assertEquals(1, failed.path("attempts").asInt());
        assertTrue(failed.path("deliveredAt").isNull());
        // The failed ping still reached the receiver, so the inbox is cleared before the signed
        // ping is awaited.
        inbox.clear();

        answer.set(200);
        String secret = ok(call("POST", "/v1/forms/" + form + "/webhooks/" + id + "/rotate-secret", token, null))
                .path("secret").asText();
        // The new secret is 64 characters long and is returned only by the rotate call; the hook
        // list shows it as null.
        assertEquals(64, secret.length());
        assertTrue(ok(call("GET", "/v1/forms/" + form + "/webhooks", token, null)).get(0).path("secret").isNull(),
                "the secret is shown only when minted");
        JsonNode delivered = ok(call("POST", "/v1/forms/" + form + "/webhooks/" + id + "/test", token, null));
        assertEquals("DELIVERED", delivered.path("status").asText());
        String[] ping = inbox.poll(10, TimeUnit.SECONDS);
        assertEquals("form.webhook.ping", ping[1]);
        // Signature check: HMAC-SHA256 keyed with the secret over the timestamp, a dot and the
        // body, hex-encoded and prefixed with sha256=.
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertEquals("sha256=" + java.util.HexFormat.of().formatHex(
                mac.doFinal((ping[2] + "." + ping[4]).getBytes(StandardCharsets.UTF_8))), ping[3]);
        // Two deliveries are recorded for this hook: the failed ping and the delivered one.
        assertEquals(2, ok(call("GET", "/v1/forms/" + form + "/webhooks/" + id + "/deliveries", token, null)).size());
    }

    @Test
    void pausedHooksGetNothingAndNewHooksSeeTheNextResponse() throws Exception {
        submit(); // no hook yet: the form is remembered as hook-less
        String live = hook("/live").path("id").asText();
        String paused = hook("/paused").path("id").asText();
        ok(call("PATCH", "/v1/forms/" + form + "/webhooks/" + paused, token, Map.of("active", false)));
        // Only /live should receive this response, because the other hook was set inactive.
        submit();
        String[] got = inbox.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, "a hook created after a hook-less response still gets the next one");
        assertEquals("/live", got[0]);
        assertEquals("form.response.submitted", got[1]);
        // A further two-second wait must bring nothing, so no request reached /paused.
        assertNull(inbox.poll(2, TimeUnit.SECONDS));
        assertEquals(0, ok(call("GET", "/v1/forms/" + form + "/webhooks/" + paused + "/deliveries", token, null)).size());
        assertEquals(1, ok(call("GET", "/v1/forms/" + form + "/webhooks/" + live + "/deliveries", token, null)).size());

        ok(call("DELETE", "/v1/forms/" + form + "/webhooks/" + live, token, null));
        // A second delete of the same hook, and a test call on an unknown hook id, both answer
        // 404.
        assertEquals(404, call("DELETE", "/v1/forms/" + form + "/webhooks/" + live, token, null).statusCode());
        assertEquals(404, call("POST", "/v1/forms/" + form + "/webhooks/" + UUID.randomUUID() + "/test", token, null).statusCode());
    }

    @Test
    void limitsAndAccess() throws Exception {
        // Nine hooks plus the tenth reach the limit, and the eleventh is refused with 400.
        for (int i = 1; i < 10; i++) hook("/n" + i);
        String tenth = hook("/n10").path("id").asText();
        assertNotEquals("", tenth);
        var eleventh = call("POST", "/v1/forms/" + form + "/webhooks", token, Map.of("url", at("/n11")));
        assertEquals(400, eleventh.statusCode());
        // An ftp URL is refused at creation, and a URL carrying user info is refused on update.
        assertEquals(400, call("POST", "/v1/forms/" + form + "/webhooks", token, Map.of("url", "ftp://example.com/x")).statusCode());
        assertEquals(400, call("PATCH", "/v1/forms/" + form + "/webhooks/" + tenth, token,
                Map.of("url", "http://user:pw@127.0.0.1/x")).statusCode());

        String stranger = signUp("Mal");
        assertEquals(403, call("GET", "/v1/forms/" + form + "/webhooks", stranger, null).statusCode());
        assertEquals(403, call("POST", "/v1/forms/" + form + "/webhooks", stranger, Map.of("url", at("/x"))).statusCode());
    }
}
