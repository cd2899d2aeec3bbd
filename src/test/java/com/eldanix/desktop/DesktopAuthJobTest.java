/*
 * Checks the desktop program's sign-in to the server program, calling both over HTTP through the
 * DesktopJobs helpers. The tests cover storing, switching and ending a session, and refusing bad
 * passwords and bad server addresses. They also cover the loopback callback of the browser
 * sign-in, and sign-in and logout staying responsive while scheduled jobs run. Several tests use
 * the one shared desktop account, so each signs in again before relying on a session.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Job desktop-auth: the desktop program signs in to the server program and keeps the session. */
class DesktopAuthJobTest extends DesktopJobs {

    @Test
    void signsInToTheServerKeepsAndEndsTheSession() throws Exception {
        String email = desktopAccount();
        JsonNode auth = signInDesktop(email);
        // The stored auth data keeps the server address exactly as server() returns it, although
        // signInDesktop sends it with a trailing slash. It returns an empty password.
        assertTrue(auth.path("authenticated").asBoolean(), auth.toString());
        assertEquals(server(), auth.path("serverUrl").asText());
        assertEquals("", auth.path("password").asText());
        String token = auth.path("token").asText();
        JsonNode me = json(call("GET", "/v1/me", token, null));
        // The token the desktop holds is a working server token: /v1/me with it returns the same
        // user id the desktop recorded.
        assertEquals(me.path("id").asText(), auth.path("userId").asText());

        String q = "?serverUrl=" + enc(server());
        assertEquals(email, json(desktop("GET", "/desktop/auth-data/get" + q, null, null)).path("login").asText());
        // Switching to the stored session answers 200, but its body must not contain the token.
        // The current mode then reads server.
        HttpResponse<String> switched = desktop("POST", "/desktop/auth-data/switch" + q, null, null);
        assertEquals(200, switched.statusCode(), switched.body());
        assertFalse(switched.body().contains(token));
        assertEquals("server", desktop("GET", "/desktop/auth-data/current-mode", null, null).body());

        // After logout the auth data reports not authenticated and has no token. Switching to that
        // server then gives 404.
        assertEquals(200, desktop("POST", "/desktop/auth-data/logout" + q, null, null).statusCode());
        JsonNode after = json(desktop("GET", "/desktop/auth-data/get" + q, null, null));
        assertFalse(after.path("authenticated").asBoolean(), after.toString());
        assertTrue(after.path("token").isNull() || after.path("token").isMissingNode(), after.toString());
        assertEquals(404, desktop("POST", "/desktop/auth-data/switch" + q, null, null).statusCode());
    }

    @Test
    void wrongPasswordsAndAddressesAreRefused() throws Exception {
        String email = account("DeskWrong");
        HttpResponse<String> wrong = desktop("POST", "/desktop/auth-data/authenticate", null,
                Map.of("serverUrl", server(), "login", email, "password", "not-it"));
        // A wrong password comes back as 500 with the code ERR_AUTH, not as a 4xx status.
        assertEquals(500, wrong.statusCode(), wrong.body());
        assertEquals("ERR_AUTH", json(wrong).path("code").asText());

        // Each address breaks a different rule: a non-HTTP scheme, user info in the URL, or a
        // query string. Only the ERR_AUTH code is checked, not the status.
        for (String bad : new String[] {"ftp://localhost/", "http://user:pw@localhost:1", "http://localhost:1/?x=1"}) {
            HttpResponse<String> r = desktop("POST", "/desktop/auth-data/authenticate", null,
                    Map.of("serverUrl", bad, "login", email, "password", PASSWORD));
            assertEquals("ERR_AUTH", json(r).path("code").asText(), bad + " " + r.body());
        }
        // No auth data is kept for an address that only failed to sign in, so get answers 404.
        assertEquals(404, desktop("GET", "/desktop/auth-data/get?serverUrl=" + enc("http://localhost:1"), null, null).statusCode());
    }

    @Test
    void loopbackCallbackEndsOnlyTheBrowserSignInItBelongsTo() throws Exception {
        // Starting the browser sign-in returns a URL on the server's desktop redirect route and a
        // clientState that identifies this attempt.
        JsonNode start = json(desktop("GET", "/desktop/auth-data/google/start?serverUrl=" + enc(server()), null, null));
        assertTrue(start.path("url").asText().startsWith(server() + "/auth/google/desktop/redirect?"), start.toString());
        String state = start.path("clientState").asText();
        // The callback carries the right clientState but a different server address. It redirects
        // (302) to the done page with a Server URL mismatch error and marks that attempt ERROR.
        HttpResponse<String> mismatch = desktop("GET", "/auth/callback?ticket=t1&client_state=" + state
                + "&serverUrl=" + enc("http://localhost:1"), null, null);
        assertEquals(302, mismatch.statusCode());
        assertTrue(mismatch.headers().firstValue("Location").orElse("").endsWith("/auth/google/done?status=ERROR&message=Server+URL+mismatch"),
                mismatch.headers().toString());
        assertEquals("ERROR", json(desktop("GET", "/desktop/auth-data/google/status?clientState=" + state, null, null)).path("status").asText());
        // An unknown clientState also redirects to an error page, this time as unknown or expired.
        HttpResponse<String> unknown = desktop("GET", "/auth/callback?ticket=t1&client_state=unknown", null, null);
        assertTrue(unknown.headers().firstValue("Location").orElse("").contains("status=ERROR&message=Unknown+or+expired"), unknown.headers().toString());
    }

    @Test
    void signInAndLogoutKeepAnsweringWhileTheScheduledJobsRunAndLetGoOfTheirLeases() throws Exception {
        String email = desktopAccount();
        String q = "?serverUrl=" + enc(server());
        // The desktop program's own JdbcTemplate lets the test read its cluster_lease table
        // directly.
        JdbcTemplate db = DesktopProgram.bean(JdbcTemplate.class);
        // Counts the two job leases whose locked_until_ms is 0. The loop stops as soon as both are
        // counted.
        String released = "SELECT COUNT(*) FROM cluster_lease WHERE locked_until_ms = 0"
                + " AND lease_key IN ('job:draftMergeJob', 'job:changelog-retention')";
        // Up to 40 rounds of sign-in and logout run 500 ms apart, about 20 s plus call time. Each
        // round must finish within 10 s, and at the end both leases must be counted.
        for (int i = 0; i < 40 && db.queryForObject(released, Integer.class) < 2; i++) {
            long started = System.currentTimeMillis();
            signInDesktop(email);
            assertEquals(200, desktop("POST", "/desktop/auth-data/logout" + q, null, null).statusCode());
            assertTrue(System.currentTimeMillis() - started < 10_000, "answered after " + (System.currentTimeMillis() - started) + " ms");
            Thread.sleep(500);
        }
        assertEquals(2, db.queryForObject(released, Integer.class));
    }
}
