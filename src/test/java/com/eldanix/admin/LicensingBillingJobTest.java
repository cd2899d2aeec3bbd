/*
 * Drives the server over HTTP to show that ordering a plan, checking an order, setting a licence
 * text or asking for an internally issued licence never leaves a user or workspace paid or
 * licensed. Each test signs up its own users and workspaces, so the tests share only the running
 * server and the injected PaymentsProperties bean. The two ordering tests switch that bean's
 * enabled flag on and restore it in a finally block, so a failed assertion cannot leave payments
 * on for the tests that follow.
 */
package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import com.eldanix.payments.PaymentsProperties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Licences and billing against the stand-ins: the licence issuer refuses, Mayak and the billing service never
 * report anything paid. Payments are off as the program gives them; the order test switches them on for its run.
 */
class LicensingBillingJobTest extends AdminJobs {

    static {
        // Runs when the class is initialised, which happens before any test method can run, so the
        // stubs are in place ahead of the first request.
        AdminStubs.init();
    }

    /**
     * The second test gets a disabled refusal first and other answers after the toggle, which
     * shows that flipping this bean's flag changes how order requests are answered without a
     * restart.
     */
    @Autowired
    private PaymentsProperties payments;

    /**
     * Copies Map.of into a HashMap because Map.of is immutable and rejects null values; with a
     * null email the body simply has no contactEmail key, which the contact-required case depends
     * on.
     */
    private Map<String, Object> order(String ws, String plan, String key, String email) {
        Map<String, Object> body = new HashMap<>(Map.of("workspaceId", ws, "plan", plan, "clientKey", key));
        if (email != null) body.put("contactEmail", email);
        return body;
    }

    /**
     * Sends the licence as raw text/plain rather than through the JSON helper, and returns the
     * response untouched so callers assert on the status alone.
     */
    private HttpResponse<String> licence(String text) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url("/layers/license/set"))).header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(text)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void ownerOrdersAPlanThatStaysUnpaid() throws Exception {
        String owner = signUp("Buyer");
        String ws = workspace(owner, "Paying");
        payments.setEnabled(true);
        try {
            JsonNode plans = json(call("GET", "/v1/payments/plans", owner, null));
            // Two plans must be listed and one must carry a price of 2990; the listing itself is
            // printed when either check fails.
            assertEquals(2, plans.size(), plans.toString());
            assertTrue(plans.toString().contains("\"price\":2990"), plans.toString());

            HttpResponse<String> created = call("POST", "/v1/payments/orders", owner,
                    order(ws, "BUSINESS", "first", "buyer@example.com"));
            assertEquals(200, created.statusCode(), created.body());
            String id = json(created).path("orderId").asText();
            assertEquals("CREATED", json(created).path("status").asText());
            // The payment link must begin with the loopback address followed by a port.
            assertTrue(json(created).path("paymentUrl").asText().startsWith("http://127.0.0.1:"), created.body());

            // Nothing ever reports this order paid, so checking it leaves it in CREATED.
            JsonNode checked = json(call("POST", "/v1/payments/orders/" + id + "/check", owner, null));
            assertEquals("CREATED", checked.path("status").asText(), checked.toString());
            // Resending the same workspace, plan and client key returns the first order's id, so
            // the key makes a repeated order idempotent instead of creating a second one.
            assertEquals(id, json(call("POST", "/v1/payments/orders", owner,
                    order(ws, "BUSINESS", "first", "buyer@example.com"))).path("orderId").asText());
            assertEquals(200, call("GET", "/v1/workspaces", owner, null).statusCode());
        } finally {
            payments.setEnabled(false);
        }
        // These checks run after payments are switched off again and show that the unpaid order
        // left billing unpaid, the user without a licence and the server licence mode at MISSING.
        JsonNode billing = json(call("GET", "/api/billing/status", owner, null));
        // asBoolean(true) falls back to true when the field is absent or not a boolean, so a
        // response lacking paid fails here instead of passing by default.
        assertFalse(billing.path("paid").asBoolean(true), billing.toString());
        assertFalse(json(call("GET", "/v1/license", owner, null)).path("ok").asBoolean(true));
        assertEquals("MISSING", json(call("GET", "/layers/license/status", null, null)).path("mode").asText());
    }

    @Test
    void ordersAreRefusedOffOrWrongAndStrangersSeeNone() throws Exception {
        String owner = signUp("Payer");
        String stranger = signUp("Peeker");
        String ws = workspace(owner, "Orders");
        // With payments still off, even a well-formed order is refused with the PAYMENTS_DISABLED
        // code.
        HttpResponse<String> off = call("POST", "/v1/payments/orders", owner, order(ws, "BUSINESS", "k", "p@example.com"));
        assertEquals("PAYMENTS_DISABLED", json(off).path("code").asText(), off.body());
        payments.setEnabled(true);
        try {
            assertEquals("PAYMENTS_PLAN_INVALID", json(call("POST", "/v1/payments/orders", owner,
                    order(ws, "FREE", "k", "p@example.com"))).path("code").asText());
            // A null email leaves contactEmail out of the body, which gives
            // PAYMENTS_CONTACT_REQUIRED.
            assertEquals("PAYMENTS_CONTACT_REQUIRED", json(call("POST", "/v1/payments/orders", owner,
                    order(ws, "PAID", "k", null))).path("code").asText());
            HttpResponse<String> foreign = call("POST", "/v1/payments/orders", stranger, order(ws, "PAID", "k", "s@example.com"));
            assertEquals(403, foreign.statusCode(), foreign.body());
            String id = json(call("POST", "/v1/payments/orders", owner, order(ws, "PAID", "k", "p@example.com")))
                    .path("orderId").asText();
            // A stranger gets 404 rather than 403 for an order id that does exist.
            assertEquals(404, call("GET", "/v1/payments/orders/" + id, stranger, null).statusCode());
        } finally {
            payments.setEnabled(false);
        }
    }

    @Test
    void licencesAreNeitherForgedNorIssued() throws Exception {
        // Text that is not a signed licence and text of only blanks are both refused with 400, and
        // the server stays in MISSING mode.
        assertEquals(400, licence("not-a-signed-licence").statusCode());
        assertEquals(400, licence("  ").statusCode());
        assertEquals("MISSING", json(call("GET", "/layers/license/status", null, null)).path("mode").asText());

        // nanoTime keeps the address unique, so repeated runs and other tests do not register the
        // same email twice.
        String email = "subscriber-" + System.nanoTime() + "@example.com";
        String buyer = json(call("POST", "/v1/register", null, Map.of("email", email, "password", "Secret#Pass123",
                "name", "Subscriber"))).path("accessToken").asText();
        // One builder serves both requests: the first is sent from copy(), so its guessed header
        // does not also travel on the second request built from the original.
        HttpRequest.Builder paid = HttpRequest.newBuilder(URI.create(url("/v1/internal/licenses/paid")))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of("plan", "PAID", "customerEmail", email))));
        assertEquals(401, HTTP.send(paid.copy().header("X-Internal-Admin-Token", "guess").build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // Even with the other token value the issue request must not succeed, and the registered
        // buyer still has no licence afterwards.
        HttpResponse<String> refused = HTTP.send(paid.header("X-Internal-Admin-Token", "admin-test-internal-token").build(),
                HttpResponse.BodyHandlers.ofString());
        assertFalse(refused.statusCode() == 200, refused.body());
        assertFalse(json(call("GET", "/v1/license", buyer, null)).path("ok").asBoolean(true));
    }
}
