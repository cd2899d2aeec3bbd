/*
 * Checks the server's desktop distribution routes over HTTP. Admins publish releases, and the
 * public feed offers them by channel, platform, architecture and current version. Devices report
 * update events that admins read back, and a desktop account code is mailed and confirmed. admin()
 * supplies an admin token and release() a valid release body that the tests vary; the mailed code
 * is polled from the GreenMail server MAIL because it arrives asynchronously.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;

import com.eldanix.support.ServerJobTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** Job desktop-distribution: releases managed by admins, the update feed and events, the desktop account code. */
class DesktopDistributionJobTest extends ServerJobTest {

    /**
     * Logs in as admin through query parameters with bearer=true, so the token comes back in the
     * JSON body. Any status but 200 fails the test.
     */
    private String admin() throws Exception {
        HttpResponse<String> r = call("POST", "/data/auth/admin/login?username=admin&password=OpAdmin%23Pass1&bearer=true", null, null);
        assertEquals(200, r.statusCode(), r.body());
        return json(r).path("token").asText();
    }

    /**
     * Builds an active beta Windows FULL_INSTALLER release for the given version and arch. sha256
     * is 64 hex characters, the length of a SHA-256 digest.
     */
    private Map<String, Object> release(String version, String arch) {
        return Map.of("channel", "beta", "platform", "windows", "arch", arch, "version", version,
                "payloadKind", "FULL_INSTALLER", "downloadUrl", "https://downloads.example.com/layers-" + version + ".exe",
                "sha256", "ab".repeat(32), "releaseNotes", "Fixes", "active", true);
    }

    @Test
    void adminPublishesAReleaseThatTheFeedOffersAndEventsAreKept() throws Exception {
        String admin = admin();
        HttpResponse<String> put = call("PUT", "/data/auth/admin/api/desktop-updates/releases", admin, release("7.1.0", "arm64"));
        assertEquals(200, put.statusCode(), put.body());
        // The stored channel comes back upper-cased as BETA although beta was sent.
        assertEquals("BETA", json(put).path("channel").asText());

        // The feed accepts aliases: win and aarch64 find the windows/arm64 release. At 7.0.9,
        // which is older than 7.1.0, an update is offered; at 7.1.0 itself none is.
        JsonNode older = json(call("GET", "/v1/desktop/updates/latest?channel=beta&platform=win&arch=aarch64&currentVersion=7.0.9", null, null));
        assertTrue(older.path("updateAvailable").asBoolean(), older.toString());
        assertEquals("7.1.0", older.path("release").path("version").asText());
        JsonNode same = json(call("GET", "/v1/desktop/updates/latest?channel=beta&platform=windows&arch=arm64&currentVersion=7.1.0", null, null));
        assertFalse(same.path("updateAvailable").asBoolean(), same.toString());

        String device = UUID.randomUUID().toString();
        // Events are sent without a token but with an X-Device-Id header, which the admin events
        // query filters on. A fresh random device id makes exactly one event expected.
        HttpRequest event = HttpRequest.newBuilder(URI.create(url("/v1/desktop/updates/events")))
                .header("Content-Type", "application/json").header("X-Device-Id", device)
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of("channel", "beta", "platform", "windows",
                        "arch", "arm64", "currentVersion", "7.0.9", "targetVersion", "7.1.0", "eventType", "apply", "status", "succeeded"))))
                .build();
        HttpResponse<String> recorded = HTTP.send(event, HttpResponse.BodyHandlers.ofString());
        assertEquals(201, recorded.statusCode(), recorded.body());
        JsonNode events = json(call("GET", "/data/auth/admin/api/desktop-updates/events?deviceId=" + device, admin, null));
        assertEquals(1, events.size(), events.toString());
        // The event type is stored upper-cased: apply becomes APPLY.
        assertEquals("APPLY", events.get(0).path("eventType").asText());
    }

    @Test
    void wrongLanesPayloadsAndCallersAreRefused() throws Exception {
        String user = signUp("NotAdmin");
        // An ordinary user's token is refused with 401 for both writing and listing releases.
        assertEquals(401, call("PUT", "/data/auth/admin/api/desktop-updates/releases", user, release("7.2.0", "arm64")).statusCode());
        assertEquals(401, call("GET", "/data/auth/admin/api/desktop-updates/releases", user, null).statusCode());
        // Even an admin gets 400 for payloadKind APP_IMAGE on a windows lane. The feed also
        // answers 400 for an unknown platform.
        HttpResponse<String> badKind = call("PUT", "/data/auth/admin/api/desktop-updates/releases", admin(),
                Map.of("channel", "beta", "platform", "windows", "arch", "arm64", "version", "7.2.0", "payloadKind", "APP_IMAGE",
                        "downloadUrl", "https://downloads.example.com/x", "sha256", "ab".repeat(32)));
        assertEquals(400, badKind.statusCode(), badKind.body());
        HttpResponse<String> badLane = call("GET", "/v1/desktop/updates/latest?channel=beta&platform=amiga&arch=x64", null, null);
        assertEquals(400, badLane.statusCode(), badLane.body());
        // An event with an unknown eventType is refused with 400. This one also carries no
        // X-Device-Id.
        HttpResponse<String> badEvent = call("POST", "/v1/desktop/updates/events", null,
                Map.of("channel", "beta", "platform", "linux", "arch", "x64", "eventType", "explode", "status", "succeeded"));
        assertEquals(400, badEvent.statusCode(), badEvent.body());
    }

    @Test
    void desktopAccountCodeIsMailedCheckedAndGivesNoLicenceTheIssuerRefuses() throws Exception {
        String email = "desk-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // The address is sent padded and upper-cased, and sentTo shows it trimmed and lower-cased.
        // A malformed address gets 400.
        HttpResponse<String> asked = call("POST", "/v1/desktop/account/request-code", null, Map.of("email", " " + email.toUpperCase() + " "));
        assertEquals(200, asked.statusCode(), asked.body());
        assertEquals(email, json(asked).path("sentTo").asText());
        assertEquals(400, call("POST", "/v1/desktop/account/request-code", null, Map.of("email", "not-an-address")).statusCode());

        String code = null;
        // Polls the mail server up to 100 times, 200 ms apart (about 20 s), for a message whose
        // first recipient is this address. It takes the first standalone six-digit number in that
        // message's body.
        for (int i = 0; i < 100 && code == null; i++) {
            for (MimeMessage m : MAIL.getReceivedMessages()) {
                if (m.getAllRecipients()[0].toString().equalsIgnoreCase(email)) {
                    Matcher found = Pattern.compile("\\b(\\d{6})\\b").matcher(com.icegreen.greenmail.util.GreenMailUtil.getBody(m));
                    if (found.find()) code = found.group(1);
                }
            }
            if (code == null) Thread.sleep(200);
        }
        assertNotEquals(null, code, "no code mailed to " + email);

        // Picks a code that always differs from the real one: 000000, or 111111 when the real code
        // is 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        HttpResponse<String> refused = call("POST", "/v1/desktop/account/confirm", null, Map.of("email", email, "code", wrong));
        assertEquals(400, refused.statusCode(), refused.body());
        assertEquals("wrong code", json(refused).path("message").asText());

        // The right code is accepted, but the free key comes from the licence issuer, which refuses it (stand-in) or is absent.
        HttpResponse<String> confirmed = call("POST", "/v1/desktop/account/confirm", null, Map.of("email", email, "code", code));
        // Only two things are checked: the status is not 200 and the body has no license field.
        // Any refusal therefore passes.
        assertNotEquals(200, confirmed.statusCode(), confirmed.body());
        assertFalse(confirmed.body().contains("\"license\""), confirmed.body());
    }
}
