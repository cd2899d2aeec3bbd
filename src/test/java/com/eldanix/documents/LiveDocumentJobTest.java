/*
 * Checks a live call button from creation to switch-off. An account makes the object and a guest
 * reads it by code and presses it. The owner's notifications are then polled until the guest's
 * contact shows up. A second account sees that it is not the owner, and once the owner deletes the
 * object, pressing it answers 410.
 */
package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A live button in a document: a reader presses it, the owner is told, the owner switches it off. */
class LiveDocumentJobTest extends DocumentsJobTest {

    @Test
    void readerPressesCallButtonAndOwnerIsNotified() throws Exception {
        String token = signUp("Seller");
        // An unknown type is refused with 400.
        assertEquals(400, call("POST", "/v1/live-objects", token, Map.of("type", "fax", "source", "editor")).statusCode());
        HttpResponse<String> made = call("POST", "/v1/live-objects", token, Map.of("type", "call", "source", "editor"));
        assertEquals(200, made.statusCode(), made.body());
        String code = json(made).path("code").asText();
        // The create reply carries a QR image as a PNG data URL.
        assertTrue(json(made).path("qrDataUrl").asText().startsWith("data:image/png"));

        String pub = "/v1/public/live-objects/" + code;
        assertEquals("call", json(call("GET", pub, null, null)).path("type").asText());
        // a call button needs a contact to call back
        assertEquals(400, call("POST", pub + "/action", null, Map.of("action", "call")).statusCode());
        HttpResponse<String> pressed = call("POST", pub + "/action", null,
                Map.of("action", "call", "contact", "+1 555 0100", "name", "Ann"));
        assertEquals("owner_notified", json(pressed).path("outcome").asText(), pressed.body());

        String told = "";
        // The notice may arrive after the press returns, so the list is polled every half second
        // for up to 60 tries, about 30 seconds.
        for (int i = 0; i < 60 && !told.contains("+1 555 0100"); i++) {
            Thread.sleep(500);
            told = call("GET", "/v1/notifications?size=50", token, null).body();
        }
        assertTrue(told.contains("+1 555 0100"), told);

        // A fresh, different account can read the object, but owner comes back false.
        assertEquals(false, json(call("GET", "/v1/live-objects/" + code, signUp("Other"), null)).path("owner").asBoolean());
        assertEquals(204, call("DELETE", "/v1/live-objects/" + code, token, null).statusCode());
        // After deletion a press is answered 410, here even with no action field in the body.
        assertEquals(410, call("POST", pub + "/action", null, Map.of("contact", "+1 555 0100")).statusCode());
    }
}
