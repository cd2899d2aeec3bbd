/*
 * Checks that an operator can name a platform admin by email and password, with weak passwords and
 * invalid emails rejected, and that the named admin then logs in to the admin console, reaches its
 * endpoints and loses access once removed. A token from an ordinary sign-up is refused on the
 * admin list.
 */
package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A platform admin is named by the operator and then signs in to the console with their own account. */
class PlatformAdminTest extends AdminJobs {

    private static final String ADMINS = "/api/admin/platform-admins";

    /**
     * Credentials go as URL-encoded query parameters so characters such as # survive; with
     * bearer=true the response carries a token field that later calls pass on.
     */
    private HttpResponse<String> login(String email, String password) throws Exception {
        return call("POST", "/data/auth/admin/login?username=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&bearer=true", null, null);
    }

    @Test
    void operatorNamesAPlatformAdminWhoThenSignsIn() throws Exception {
        String op = operator();
        String email = "platform-" + System.nanoTime() + "@example.com";
        // Both refusals are read from the error field of the body rather than from the status
        // code.
        assertEquals("PASSWORD_WEAK", json(call("POST", ADMINS, op, Map.of("email", email, "password", "short1"))).path("error").asText());
        assertEquals("EMAIL_INVALID", json(call("POST", ADMINS, op, Map.of("email", "nobody", "password", "Platform#Pass12"))).path("error").asText());

        HttpResponse<String> named = call("POST", ADMINS, op, Map.of("email", email, "password", "Platform#Pass12"));
        assertEquals(200, named.statusCode(), named.body());
        assertTrue(json(named).path("created").asBoolean());
        // The new admin's email must appear somewhere in the listing body.
        assertTrue(call("GET", ADMINS, op, null).body().contains(email));

        HttpResponse<String> signedIn = login(email, "Platform#Pass12");
        assertEquals(200, signedIn.statusCode(), signedIn.body());
        String token = json(signedIn).path("token").asText();
        // The console identifies the token's owner by the email used to name them.
        assertEquals(email, json(call("GET", "/data/auth/admin/me", token, null)).path("username").asText());
        assertEquals(200, call("GET", "/data/auth/admin/api/users/summary", token, null).statusCode());

        // Removal by email in the path reports removed, after which the same password login
        // answers 401.
        assertTrue(json(call("DELETE", ADMINS + "/" + email, op, null)).path("removed").asBoolean());
        assertEquals(401, login(email, "Platform#Pass12").statusCode());
        // An ordinary user token gets 401 here, not 403.
        assertEquals(401, call("GET", ADMINS, signUp("Pretender"), null).statusCode());
    }
}
