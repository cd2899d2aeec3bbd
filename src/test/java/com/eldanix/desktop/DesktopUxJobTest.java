/*
 * Exercises the desktop's now view, pulse, attention actions and ux stream for a signed-in desktop
 * account. Attention facts are seeded on the server and read back as inbox cards through the
 * desktop. They are then resolved through the desktop, after which the server's own snapshot must
 * no longer list them. An action the server refuses comes back as state ERROR inside a 200 answer.
 * The card helper finds an inbox card by id and returns MissingNode when it is absent, so polls
 * can wait for a card to appear or to vanish.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job desktop-ux: the desktop "now" view shows what needs the user's attention on the server, and acts on it there. */
class DesktopUxJobTest extends DesktopJobs {

    @Test
    void nowViewShowsServerAttentionAndResolvingItClearsItOnTheServer() throws Exception {
        String email = desktopAccount();
        String token = signInDesktop(email).path("token").asText();
        // The fact is created on the server, so the desktop can only show it by reading from
        // there.
        HttpResponse<String> seeded = call("POST", "/v1/attention/test-utils/seed", token,
                Map.of("reasonType", "mention", "priority", "high", "snippet", "Desk attention"));
        String fact = json(seeded).path("id").asText();
        String q = "?serverUrl=" + enc(server());

        // The view fills in after a delay, so the poll waits until a card with the fact's id
        // appears.
        JsonNode now = pollDesktop("/desktop/ux/now" + q, token, r -> !card(body(r), fact).isMissingNode());
        assertEquals("Desk attention", card(now, fact).path("message").asText(), now.path("inbox").toString());
        assertTrue(now.path("snapshot").path("connectivity").path("serverUp").asBoolean(), now.path("snapshot").toString());

        // Resolving goes through the desktop, which reports state OK once the server has accepted
        // it.
        HttpResponse<String> resolved = desktop("POST", "/desktop/ux/attention/" + fact + "/resolve" + q, token, null);
        assertEquals(200, resolved.statusCode(), resolved.body());
        assertEquals("OK", json(resolved).path("state").asText(), resolved.body());
        JsonNode onServer = json(call("GET", "/v1/attention/snapshot", token, null));
        // The server's own snapshot no longer lists the fact, so the resolve was applied there and
        // not only on the desktop.
        assertFalse(onServer.path("inboxAction").toString().contains(fact), onServer.toString());
        // The desktop view then drops the card as well.
        pollDesktop("/desktop/ux/now" + q, token, r -> r.statusCode() == 200 && card(body(r), fact).isMissingNode());
    }

    @Test
    void anActionTheServerRefusesIsReportedNotQueued() throws Exception {
        String token = signInDesktop(desktopAccount()).path("token").asText();
        // A random attention id is unknown to the server.
        HttpResponse<String> r = desktop("POST", "/desktop/ux/attention/" + java.util.UUID.randomUUID() + "/resolve?serverUrl="
                + enc(server()), token, null);
        // The refusal is reported in the body as ERROR under status 200.
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("ERROR", json(r).path("state").asText(), r.body());
    }

    @Test
    void acknowledgingThePulseKeepsWhatStillNeedsTheUser() throws Exception {
        String token = signInDesktop(desktopAccount()).path("token").asText();
        String srv = "http://pulse-" + java.util.UUID.randomUUID().toString().substring(0, 8) + ".localhost";
        // One download needing approval is seeded for that server.
        desktop("POST", "/desktop/test-utils/downloads/seed", null, Map.of("serverUrl", srv, "fileName", "big.iso", "requiresApproval", true));
        JsonNode acked = json(desktop("POST", "/desktop/ux/pulse/ack?serverUrl=" + enc(srv), token, null));
        // After the ack, the pending approval is still counted.
        assertEquals(1, acked.path("approvalsPending").asInt(), acked.toString());
        assertTrue(acked.path("needsAttentionCount").asLong() >= 1, acked.toString());
    }

    @Test
    void theLocalViewNeedsASignedInCaller() throws Exception {
        // Without a bearer token, the local view answers 401.
        assertEquals(401, desktop("GET", "/desktop/ux/now?serverUrl=" + enc(server()), null, null).statusCode());
    }

    private static JsonNode card(JsonNode now, String id) {
        // path() returns missing nodes rather than null, so an absent inbox or cards field just
        // means no iteration.
        for (JsonNode c : now.path("inbox").path("cards")) if (id.equals(c.path("id").asText())) return c;
        // Returning MissingNode lets callers test with isMissingNode and chain path() without null
        // checks.
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }

    @Test
    void theUxStreamGreetsTheServerItFollows() throws Exception {
        String token = signInDesktop(desktopAccount()).path("token").asText();
        HttpResponse<java.util.stream.Stream<String>> r = HTTP.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(DesktopProgram.url("/desktop/ux/stream?serverUrl=" + enc(server()))))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofLines());
        assertEquals(200, r.statusCode());
        try (java.util.stream.Stream<String> lines = r.body()) {
            // The first data line is the greeting; orElse gives an empty string if the stream ends
            // without one.
            String hello = lines.filter(l -> l.startsWith("data:")).findFirst().orElse("");
            // substring(5) drops the "data:" prefix before the JSON is parsed.
            assertEquals(server(), JSON.readTree(hello.substring(5)).path("serverUrl").asText(), hello);
        }
        // Without serverUrl, the stream request is refused with 400.
        assertEquals(400, desktop("GET", "/desktop/ux/stream", token, null).statusCode());
    }
}
