package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.Test;

class AdminConsoleJobTest extends ServerJobTest {

    private HttpResponse<String> login(String user, String password) throws Exception {
        return call("POST", "/data/auth/admin/login?username=" + user + "&password="
                + java.net.URLEncoder.encode(password, java.nio.charset.StandardCharsets.UTF_8) + "&bearer=true", null, null);
    }

    @Test
    void operatorSignsInAndReadsTheConsole() throws Exception {
        HttpResponse<String> r = login("admin", "OpAdmin#Pass1");
        assertEquals(200, r.statusCode(), r.body());
        String token = json(r).path("token").asText();
        assertFalse(token.isBlank());

        HttpResponse<String> me = call("GET", "/data/auth/admin/me", token, null);
        assertEquals(200, me.statusCode(), me.body());
        assertEquals("admin", json(me).path("username").asText());

        HttpResponse<String> queue = call("GET", "/data/auth/admin/api/email-queue/status", token, null);
        assertEquals(200, queue.statusCode(), queue.body());
        assertTrue(json(queue).has("pending"));
    }

    @Test
    void wrongPasswordIsRefusedAndJournaled() throws Exception {
        assertEquals(401, login("admin", "not-the-password").statusCode());
        assertEquals(401, call("GET", "/data/auth/admin/me", null, null).statusCode());
        String token = json(login("admin", "OpAdmin#Pass1")).path("token").asText();
        HttpResponse<String> logins = call("GET", "/data/auth/admin/logins", token, null);
        assertEquals(200, logins.statusCode(), logins.body());
        boolean sawFailure = false;
        for (var e : json(logins)) sawFailure |= !e.path("ok").asBoolean(true);
        assertTrue(sawFailure, logins.body());
    }
}
