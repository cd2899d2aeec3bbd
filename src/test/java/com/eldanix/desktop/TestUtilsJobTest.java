package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job test-utils: seeding attention facts and purging one's own test account (server program), mentions made from the desktop program. */
class TestUtilsJobTest extends DesktopJobs {

    @Test
    void seededAttentionShowsInTheInboxAndAPurgedAccountCannotSignIn() throws Exception {
        String email = account("PurgeMe");
        String token = json(call("POST", "/v1/login", null, Map.of("email", email, "password", PASSWORD))).path("accessToken").asText();

        HttpResponse<String> seeded = call("POST", "/v1/attention/test-utils/seed", token,
                Map.of("reasonType", "mention", "priority", "high", "snippet", "Please review the plan"));
        assertEquals(200, seeded.statusCode(), seeded.body());
        assertEquals("HIGH", json(seeded).path("priority").asText());
        JsonNode inbox = json(call("GET", "/v1/attention/snapshot", token, null));
        assertTrue(inbox.toString().contains(json(seeded).path("id").asText()), inbox.toString());

        HttpResponse<String> started = call("POST", "/v1/users/test-utils/purge", token, Map.of("confirmToken", "purge"));
        assertEquals(202, started.statusCode(), started.body());
        HttpResponse<String> login = null;
        for (int i = 0; i < 50; i++) {
            login = call("POST", "/v1/login", null, Map.of("email", email, "password", PASSWORD));
            if (login.statusCode() != 200) break;
            Thread.sleep(200);
        }
        assertTrue(login.statusCode() >= 400, login.body());
    }

    @Test
    void purgeNeedsTheConfirmWordAndOnlyTheOwnAccount() throws Exception {
        String other = account("Bystander");
        String token = signUp("Purger");
        HttpResponse<String> noWord = call("POST", "/v1/users/test-utils/purge", token, Map.of("confirmToken", "yes"));
        assertEquals(400, noWord.statusCode(), noWord.body());
        assertEquals("PURGE", json(call("POST", "/v1/users/test-utils/purge", token, Map.of("confirmToken", "check_only")))
                .path("confirmTokenRequired").asText());
        HttpResponse<String> foreign = call("POST", "/v1/users/test-utils/purge", token, Map.of("confirmToken", "PURGE", "email", other));
        assertEquals(403, foreign.statusCode(), foreign.body());
        assertEquals(200, call("POST", "/v1/login", null, Map.of("email", other, "password", PASSWORD)).statusCode());
    }

    @Test
    void desktopE2eMentionsReadsTheServersMeAndCreatesItsMentions() throws Exception {
        String token = signInDesktop(desktopAccount()).path("token").asText();
        JsonNode made = json(desktop("POST", "/desktop/ux/test-utils/e2e/mentions?serverUrl=" + enc(server()), token, null));
        for (String id : new String[] {"folderId", "formId", "flowId", "commentId"}) {
            assertTrue(made.path("created").path(id).isTextual(), made.toString());
        }
    }
}
