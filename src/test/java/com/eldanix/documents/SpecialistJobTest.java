package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** A notary offers help; a client hands over a document for a notary template; the notary takes the case. */
class SpecialistJobTest extends DocumentsJobTest {

    @Test
    void clientHandsCaseToConfirmedNotaryWhoTakesIt() throws Exception {
        String email = address("notary");
        String notary = json(call("POST", "/v1/register", null,
                Map.of("email", email, "password", "Secret#Pass123", "name", "Notary"))).path("accessToken").asText();
        Map<String, Object> profile = Map.of("kind", "notary", "country", "PH", "workEmail", "office-" + email,
                "accepting", true, "city", "Manila");
        assertEquals(403, call("PUT", "/v1/specialists/profile", notary, profile).statusCode());
        String uuid = find(letter(email, "Confirm your email"), "/v1/confirm\\?uuid=(?:3D)?([0-9a-f-]{36})");
        assertEquals(200, call("GET", "/v1/confirm?uuid=" + uuid, null, null).statusCode());
        assertEquals(200, call("PUT", "/v1/specialists/profile", notary, profile).statusCode());
        String confirm = find(letter("office-" + email, "specialist work email"), "(/specialists/confirm/[A-Za-z0-9_-]+)");
        assertTrue(call("GET", confirm, null, null).body().contains("Work email confirmed"));

        String client = signUp("Client");
        String file = upload(client, "lost-passport.txt", "Passport lost on 1 May".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> ask = Map.of("consentTransfer", true, "slug", "affidavit-of-loss", "country", "PH",
                "contactKind", "email", "contact", "client@example.com", "attachmentId", file);
        assertEquals(400, call("POST", "/v1/specialist-cases", client, Map.of("slug", "affidavit-of-loss")).statusCode());
        HttpResponse<String> asked = call("POST", "/v1/specialist-cases", client, ask);
        assertEquals(201, asked.statusCode(), asked.body());
        String code = json(asked).path("code").asText();

        JsonNode inbox = json(call("GET", "/v1/specialists/inbox", notary, null)).path("cases");
        assertTrue(inbox.toString().contains(code), inbox.toString());
        String base = "/v1/specialists/cases/" + code;
        assertEquals(409, call("POST", base + "/status", notary, Map.of("status", "done")).statusCode());
        assertEquals("accepted", json(call("POST", base + "/status", notary, Map.of("status", "accepted")))
                .path("status").asText());
        assertEquals("Passport lost on 1 May", call("GET", base + "/document", notary, null).body());
        assertEquals(404, call("GET", base + "/document", client, null).statusCode());

        // the seat is sold through Stripe Checkout; an unsigned "paid" event changes nothing
        HttpResponse<String> checkout = call("POST", "/v1/specialists/checkout", notary, null);
        assertEquals(200, checkout.statusCode(), checkout.body());
        assertTrue(json(checkout).path("url").asText().contains("/pay/cs_test_"), checkout.body());
        assertEquals(400, call("POST", "/v1/public/stripe/specialist/webhook", null,
                "{\"type\":\"invoice.paid\"}").statusCode());
        assertEquals(false, json(call("GET", "/v1/specialists/profile", notary, null)).path("seatActive").asBoolean());
    }
}
