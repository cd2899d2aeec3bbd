/*
 * Drives the AI gateway, its market and ledger, and workspace AI credits over HTTP. An operator
 * logs in and creates installations through the admin pages with the token sent as a cookie, and
 * each installation's own token then calls the chat endpoint, whose usage and balance are read
 * back. Further tests set daily limits and suspension through terms, quote and credit market
 * orders by hand, and check that neither the pay step nor a workspace's buy or top-up ever adds
 * credit. Unknown tokens, user tokens on admin pages and malformed bodies are refused with
 * specific codes.
 */
package com.eldanix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.Test;

/** Job ai-gate-credits: installations buying compute through the gateway, the market and ledger, workspace credits. */
class AiGateJobTest extends ServerJobTest {

    static {
        // Runs at class initialisation, before any test method, so the AI stubs are ready for the
        // first gateway call.
        AiStubs.init();
    }

    /**
     * A minimal chat request with one user message, whose content comes back echoed in the answer.
     */
    private static final Map<String, Object> QUESTION = Map.of("model", "gpt-4o-mini",
            "messages", List.of(Map.of("role", "user", "content", "Gate hello")));

    /** The operator's session cookie: the gateway's admin pages take the admin token only as a cookie. */
    private String operator() throws Exception {
        // Signs in as the built-in admin with bearer=true and returns the token field for use as
        // the cookie value.
        HttpResponse<String> r = call("POST", "/data/auth/admin/login?username=admin&password="
                + URLEncoder.encode("OpAdmin#Pass1", StandardCharsets.UTF_8) + "&bearer=true", null, null);
        assertEquals(200, r.statusCode(), r.body());
        return json(r).path("token").asText();
    }

    /**
     * Sends the admin token only as the adminToken cookie; a null body becomes "{}", and GET goes
     * without any body.
     */
    private HttpResponse<String> admin(String method, String path, String adminToken, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path))).header("Cookie", "adminToken=" + adminToken)
                .header("Content-Type", "application/json");
        String payload = body == null ? "{}" : JSON.writeValueAsString(body);
        b.method(method, "GET".equals(method) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(payload));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A random name keeps each installation distinct; the returned JSON carries both the id and
     * the token used for chat calls.
     */
    private JsonNode installation(String op) throws Exception {
        HttpResponse<String> r = admin("POST", "/v1/ai-gate/admin/installations", op, Map.of("name", "Node " + UUID.randomUUID()));
        assertEquals(200, r.statusCode(), r.body());
        return json(r);
    }

    @Test
    void installationBuysComputeThroughTheGate() throws Exception {
        String op = operator();
        JsonNode inst = installation(op);
        String id = inst.path("id").asText();

        // The installation's token, not a user token, authorises the chat call, and the answer
        // must be exactly the echoed text.
        HttpResponse<String> answer = call("POST", "/v1/ai-gate/chat/completions", inst.path("token").asText(), QUESTION);
        assertEquals(200, answer.statusCode(), answer.body());
        assertEquals("Echo: Gate hello", json(answer).at("/choices/0/message/content").asText());

        JsonNode usage = json(admin("GET", "/v1/ai-gate/admin/installations/" + id + "/usage", op, null));
        assertEquals(1, usage.path("count").asInt(), usage.toString());
        // One usage row is expected, with a positive token count and status OK.
        long tokens = usage.at("/items/0/totalTokens").asLong();
        assertTrue(tokens > 0 && "OK".equals(usage.at("/items/0/status").asText()), usage.toString());
        JsonNode list = json(admin("GET", "/v1/ai-gate/admin/installations", op, null));
        // Scans every listed installation; charged becomes true only for this id with a balance of
        // 1,000,000 micro-USD less one per token used, so 12 tokens would leave 999,988.
        boolean charged = false;
        for (JsonNode row : list.path("installations")) {
            charged |= row.path("id").asText().equals(id) && row.path("balanceMicroUsd").asLong() == 1_000_000 - tokens;
        }
        assertTrue(charged, list.toString());

        // The self-test makes its own call through the gate and must report status 200 and a
        // positive spend.
        JsonNode selftest = json(admin("POST", "/v1/ai-gate/admin/installations/" + id + "/selftest", op, null));
        assertEquals(200, selftest.path("status").asInt(), selftest.toString());
        assertTrue(selftest.path("spentMicroUsd").asLong() > 0, selftest.toString());

        String alice = signUp("Alice");
        String ws = json(call("POST", "/v1/workspaces", alice, Map.of("workspaceName", "Credits"))).path("workspaceId").asText();
        // A new workspace's credits view must at least have mode and usage fields.
        JsonNode credits = json(call("GET", "/v1/workspaces/" + ws + "/ai/credits", alice, null));
        assertTrue(credits.has("mode") && credits.has("usage"), credits.toString());
        assertEquals(200, call("GET", "/v1/ai/project/" + ws + "/ai-account", alice, null).statusCode());
    }

    @Test
    void strangersAndUnknownTokensAreTurnedAway() throws Exception {
        // An unregistered key gets 401, with the code nested under error.code.
        HttpResponse<String> unknown = call("POST", "/v1/ai-gate/chat/completions", "sk-layers-unknown", QUESTION);
        assertEquals(401, unknown.statusCode());
        assertEquals("AI_GATE_UNAUTHORIZED", json(unknown).at("/error/code").asText());
        String alice = signUp("Alice");
        // A user token sent as a bearer on the admin pages gets 403 for both listing and creating.
        assertEquals(403, call("GET", "/v1/ai-gate/admin/installations", alice, null).statusCode(), "a user token is no operator");
        assertEquals(403, call("POST", "/v1/ai-gate/admin/installations", alice, Map.of("name", "x")).statusCode());

        JsonNode inst = installation(operator());
        // A JSON array is no chat request object, so the body is refused with 400 and
        // AI_GATE_BAD_REQUEST.
        HttpResponse<String> notJson = call("POST", "/v1/ai-gate/chat/completions", inst.path("token").asText(), "[1,2]");
        assertEquals(400, notJson.statusCode());
        assertEquals("AI_GATE_BAD_REQUEST", json(notJson).at("/error/code").asText());
    }

    @Test
    void termsLimitAndSuspendAnInstallation() throws Exception {
        String op = operator();
        JsonNode inst = installation(op);
        String id = inst.path("id").asText();
        String token = inst.path("token").asText();
        // The daily limit is 5 tokens and is checked before each call: the first call starts at
        // zero and passes, and the second comes after the first call's tokens are counted and is
        // refused with 429 and AI_GATE_LIMIT.
        assertEquals(200, admin("POST", "/v1/ai-gate/admin/installations/" + id + "/terms", op, Map.of("limitTokensDay", 5)).statusCode());
        assertEquals(200, call("POST", "/v1/ai-gate/chat/completions", token, QUESTION).statusCode(), "under the limit before the call");
        HttpResponse<String> over = call("POST", "/v1/ai-gate/chat/completions", token, QUESTION);
        assertEquals(429, over.statusCode(), over.body());
        assertEquals("AI_GATE_LIMIT", json(over).at("/error/code").asText());

        // The status value comes back trimmed and upper-cased, so " suspended " becomes SUSPENDED,
        // and later calls with the token get 403 and AI_GATE_DISABLED.
        assertEquals("SUSPENDED", json(admin("POST", "/v1/ai-gate/admin/installations/" + id + "/terms", op,
                Map.of("status", " suspended "))).path("status").asText());
        HttpResponse<String> off = call("POST", "/v1/ai-gate/chat/completions", token, QUESTION);
        assertEquals(403, off.statusCode());
        assertEquals("AI_GATE_DISABLED", json(off).at("/error/code").asText());
        // A credit of zero micro-USD is refused with 400.
        assertEquals(400, admin("POST", "/v1/ai-gate/admin/installations/" + id + "/credit", op, Map.of("microUsd", 0)).statusCode());
    }

    @Test
    void marketOrdersAreCreditedByTheOperatorNeverPaidHere() throws Exception {
        String op = operator();
        String id = installation(op).path("id").asText();
        String market = "/v1/ai-gate/admin/market";
        // percentBp is in basis points, so 1000 means 10 percent; the quote for 1,000,000 tokens,
        // 1,000,000 base plus 100,000 markup, must be 1,100,000 micro-USD.
        assertEquals(200, admin("POST", market + "/markup", op, Map.of("acceptorId", id, "type", "PERCENT", "percentBp", 1000)).statusCode());
        JsonNode quote = json(admin("GET", market + "/quote?acceptorId=" + id + "&tokens=1000000", op, null));
        assertEquals(1_100_000, quote.path("totalAmountMicroUsd").asLong(), quote.toString());

        JsonNode order = json(admin("POST", market + "/orders", op, Map.of("acceptorId", id, "tokens", 1_000_000)));
        assertEquals("NEW", order.path("status").asText(), order.toString());
        String orderId = order.path("id").asText();
        // The pay response is kept only for the failure message; no lot may exist after it.
        HttpResponse<String> card = admin("POST", market + "/orders/" + orderId + "/pay", op, Map.of());
        assertEquals(0, json(admin("GET", market + "/lots?acceptorId=" + id, op, null)).size(),
                "no compute before a payment, and none is ever paid here: " + card.body());

        // Only the operator's manual credit turns the order into a lot holding all 1,000,000
        // tokens, and the ledger then shows zero imbalance.
        JsonNode credited = json(admin("POST", market + "/orders/" + orderId + "/credit", op, Map.of()));
        assertEquals("MANUAL_CREDIT", credited.path("transactionType").asText(), credited.toString());
        JsonNode lots = json(admin("GET", market + "/lots?acceptorId=" + id, op, null));
        assertEquals(1_000_000, lots.path(0).path("remainingTokens").asLong(), lots.toString());
        assertEquals(0, json(admin("GET", market + "/ledger", op, null)).path("imbalanceMicroUsd").asLong());

        // A period ending in the future cannot be closed yet, and a withdrawal of Long.MAX_VALUE /
        // 2 micro-USD is refused; both give 400.
        assertEquals(400, admin("POST", market + "/periods/close", op, Map.of("from", "2099-01-01", "to", "2099-01-31")).statusCode(),
                "a period closes only after its end");
        assertEquals(400, admin("POST", market + "/withdrawals", op, Map.of("amountMicroUsd", Long.MAX_VALUE / 2)).statusCode());

        String alice = signUp("Alice");
        String ws = json(call("POST", "/v1/workspaces", alice, Map.of("workspaceName", "Buy"))).path("workspaceId").asText();
        // Neither buying credits nor topping up 2,000,000 micro-USD funds the workspace: purchased
        // credits and balance stay zero and funded is false, with each call's body shown on
        // failure.
        HttpResponse<String> buy = call("POST", "/v1/workspaces/" + ws + "/ai/credits/buy", alice, Map.of());
        HttpResponse<String> topup = call("POST", "/v1/ai/project/" + ws + "/ai-topup", alice, Map.of("amountMicroUsd", 2_000_000));
        assertEquals(0, json(call("GET", "/v1/workspaces/" + ws + "/ai/credits", alice, null)).path("purchasedCredits").asLong(), buy.body());
        JsonNode account = json(call("GET", "/v1/ai/project/" + ws + "/ai-account", alice, null));
        assertEquals(0, account.path("balanceMicroUsd").asLong(), topup.body());
        assertTrue(!account.path("funded").asBoolean(), account.toString());
    }
}
