/*
 * Signs in to the operator console with the admin credentials and checks what that session can do.
 * The session reads its own identity and the email queue, opens each settings page, and changes
 * chat attachment limits that then bind ordinary users. It also sees failed sign-ins in the login
 * journal. Each test gets its own token through login(), and the test that changes settings
 * restores them in a finally block.
 */
package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.Test;

class AdminConsoleJobTest extends ServerJobTest {

    /**
     * Only the password is URL-encoded, since characters such as # or & would otherwise cut the
     * query; the username is sent as given. The tests read the session token from the token field
     * of the JSON answer.
     */
    private HttpResponse<String> login(String user, String password) throws Exception {
        return call("POST", "/data/auth/admin/login?username=" + user + "&password="
                + java.net.URLEncoder.encode(password, java.nio.charset.StandardCharsets.UTF_8) + "&bearer=true", null, null);
    }

    @Test
    void operatorSignsInAndReadsTheConsole() throws Exception {
        // The same operator credentials AdminJobs.operator() uses.
        HttpResponse<String> r = login("admin", "OpAdmin#Pass1");
        assertEquals(200, r.statusCode(), r.body());
        String token = json(r).path("token").asText();
        assertFalse(token.isBlank());

        // The token goes back as a bearer header, and the answer names the signed-in account.
        HttpResponse<String> me = call("GET", "/data/auth/admin/me", token, null);
        assertEquals(200, me.statusCode(), me.body());
        assertEquals("admin", json(me).path("username").asText());

        HttpResponse<String> queue = call("GET", "/data/auth/admin/api/email-queue/status", token, null);
        assertEquals(200, queue.statusCode(), queue.body());
        assertTrue(json(queue).has("pending"));
    }

    @Test
    void settingsPagesOpenForTheOperatorOnly() throws Exception {
        // The sign-in page is served without a token, and its form posts to the same login route
        // used above.
        HttpResponse<String> login = call("GET", "/data/auth/admin/login-admin", null, null);
        assertEquals(200, login.statusCode(), login.body());
        assertTrue(login.body().contains("action=\"/data/auth/admin/login\""), login.body());
        String token = json(login("admin", "OpAdmin#Pass1")).path("token").asText();
        String main = call("GET", "/data/auth/admin/app-config", token, null).body();
        // Each of the six pages must be linked from the main settings page and must also open with
        // 200.
        for (String page : List.of("database", "ssl", "google-oauth", "file-storage", "sentry", "elasticsearch")) {
            assertTrue(main.contains("\"/data/auth/admin/app-config/" + page + "\""), main);
            assertEquals(200, call("GET", "/data/auth/admin/app-config/" + page, token, null).statusCode(), page);
        }
        // A token from an ordinary sign-up gets 401 here, not 403.
        assertEquals(401, call("GET", "/data/auth/admin/app-config/ssl", signUp("Curious"), null).statusCode());
    }

    @Test
    void chatLimitsSetByTheOperatorTakeEffect() throws Exception {
        String limits = "/data/auth/admin/api/chat-attachments";
        String token = json(login("admin", "OpAdmin#Pass1")).path("token").asText();
        // Read first so the finally block can put the previous values back and keep later tests
        // unaffected.
        JsonNode before = json(call("GET", limits, token, null));
        try {
            assertEquals(200, call("PUT", limits, token, Map.of("maxAttachmentsPerMessage", 3, "maxBytesPerMessage", 5000)).statusCode());
            JsonNode now = json(call("GET", limits, token, null));
            assertEquals(3, now.path("maxAttachmentsPerMessage").asInt(), now.toString());
            assertEquals(5000, now.path("maxBytesPerMessage").asLong(), now.toString());

            String user = signUp("Limited");
            String room = json(call("POST", "/v1/livekit/groups", user, Map.of("name", "Limits", "memberUserIds", List.of()))).path("id").asText();
            // Four random ids, one past the limit of 3 just set. They name no stored attachment,
            // and the refusal must still cite the limit.
            List<String> four = List.of(1, 2, 3, 4).stream().map(i -> UUID.randomUUID().toString()).toList();
            HttpResponse<String> sent = call("POST", "/v1/livekit/rooms/" + room + "/messages", user, Map.of("attachmentIds", four));
            assertEquals(400, sent.statusCode(), sent.body());
            assertTrue(sent.body().contains("max 3"), sent.body());
        } finally {
            // Runs even when an assertion above fails.
            call("PUT", limits, token, Map.of("maxAttachmentsPerMessage", before.path("maxAttachmentsPerMessage").asInt(),
                    "maxBytesPerMessage", before.path("maxBytesPerMessage").asLong()));
        }
    }

    @Test
    void wrongPasswordIsRefusedAndJournaled() throws Exception {
        assertEquals(401, login("admin", "not-the-password").statusCode());
        // Without a token the identity route refuses.
        assertEquals(401, call("GET", "/data/auth/admin/me", null, null).statusCode());
        String token = json(login("admin", "OpAdmin#Pass1")).path("token").asText();
        HttpResponse<String> logins = call("GET", "/data/auth/admin/logins", token, null);
        assertEquals(200, logins.statusCode(), logins.body());
        boolean sawFailure = false;
        // asBoolean(true) treats an entry without ok as a success, so only an explicit false
        // counts as the failed attempt made above.
        for (var e : json(logins)) sawFailure |= !e.path("ok").asBoolean(true);
        assertTrue(sawFailure, logins.body());
    }
}
