/*
 * Covers device registration, mobile push tokens and browser push subscriptions through the HTTP
 * API, using the push receiver process to see delivered pushes. The first test binds a token, then
 * triggers a contact request from a second account. It polls the receiver until the push shows up,
 * so delivery may finish after the request returns.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class DevicesPushJobTest extends ServerJobTest {

    static {
        // Same shared process as in CardsCareCallJobTest; repeated start() calls return at once.
        PushStub.start();
    }

    @Test
    void phoneRegistersPushTokenAndGetsAContactRequestPush() throws Exception {
        String owner = signUp("Phone");
        String other = signUp("Caller");
        String device = UUID.randomUUID().toString();
        String token = "ExponentPushToken[" + UUID.randomUUID() + "]";
        // Registration takes a UUID device id; the token is then bound to that device together
        // with a provider and a platform.
        assertEquals(200, call("POST", "/v1/devices/register", owner,
                Map.of("deviceId", device, "deviceType", "mobile", "name", "My phone")).statusCode());
        JsonNode bound = json(call("POST", "/v1/devices/mobile-token", owner,
                Map.of("deviceId", device, "provider", "expo", "platform", "ios", "token", token)));
        assertEquals("expo", bound.path("provider").asText());
        JsonNode list = json(call("GET", "/v1/devices/list", owner, null));
        assertTrue(list.toString().contains(device));

        String ownerId = json(call("GET", "/v1/profile/me", owner, null)).path("id").asText();
        // A contact request to the owner is the event expected to push to the owner's phone.
        call("POST", "/v1/me/contacts/requests", other, Map.of("linkedUserId", ownerId));
        String kept = "";
        // Polls up to 60 times, 500 ms apart (about 30 seconds), and stops as soon as the token
        // appears in the received list.
        for (int i = 0; i < 60 && !kept.contains(token); i++) {
            Thread.sleep(500);
            kept = PushStub.received();
        }
        assertTrue(kept.contains(token), kept);
        assertTrue(kept.contains("contact_request"), kept);
        // The sender's display name is expected as the push title.
        assertTrue(kept.contains("Caller"), "the sender's name is the push title: " + kept);
    }

    @Test
    void deviceRulesAndRemoval() throws Exception {
        String a = signUp("Dev");
        String b = signUp("Thief");
        String device = UUID.randomUUID().toString();
        // A device id that is not a UUID gives 400.
        assertEquals(400, call("POST", "/v1/devices/register", a, Map.of("deviceId", "not-a-uuid")).statusCode());
        assertEquals(200, call("POST", "/v1/devices/register", a, Map.of("deviceId", device)).statusCode());
        // A second account registering an id that another account already owns gets 409 instead of
        // taking the device over.
        assertEquals(409, call("POST", "/v1/devices/register", b, Map.of("deviceId", device)).statusCode());
        assertEquals(200, call("DELETE", "/v1/devices/remove?deviceId=" + device, a, null).statusCode());
        assertTrue(!json(call("GET", "/v1/devices/list", a, null)).toString().contains(device));
    }

    @Test
    void browserSubscribesToWebPushOnlyOnKnownPushServices() throws Exception {
        String a = signUp("Web");
        // The public key is only checked for a length over 40 characters, enough to show that a
        // key is configured.
        JsonNode config = json(call("GET", "/v1/web-push/config", a, null));
        assertTrue(config.path("enabled").asBoolean());
        assertTrue(config.path("publicKey").asText().length() > 40);
        // A random path per run keeps the endpoint unique.
        String endpoint = "https://fcm.googleapis.com/fcm/send/" + UUID.randomUUID();
        Map<String, Object> keys = Map.of("p256dh", "BNcRdreALRFXTkOOUHK1EtK2wtaz5Ry4YfYCA_0QTpQtUbVlUls0VJXg7A8u-Ts1XbjhazAkj7I99e8QcYP7DkM",
                "auth", "tBHItJI5svbpez7KI4CCXg");
        assertEquals(204, call("POST", "/v1/web-push/subscriptions", a, Map.of("endpoint", endpoint, "keys", keys)).statusCode());
        // Endpoints are accepted only on known push hosts and only over https: an unknown host and
        // plain http on a known host both give 400.
        assertEquals(400, call("POST", "/v1/web-push/subscriptions", a,
                Map.of("endpoint", "https://evil.example.com/x", "keys", keys)).statusCode());
        assertEquals(400, call("POST", "/v1/web-push/subscriptions", a,
                Map.of("endpoint", "http://fcm.googleapis.com/x", "keys", keys)).statusCode());
        // Unsubscribing passes the endpoint in the body of a DELETE.
        assertEquals(204, call("DELETE", "/v1/web-push/subscriptions", a, Map.of("endpoint", endpoint)).statusCode());
    }
}
