package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Job auth-oauth: a user signs in with Google; the program redirects, exchanges the code and reads the profile. */
class AuthOAuthJobTest extends CoreTestSupport {

    @Test
    void googleSignInCreatesAccountAndSession() throws Exception {
        Browser browser = new Browser();
        var start = browser.get("/auth/google/redirect?returnUrl=/documents");
        assertThat(start.statusCode()).isEqualTo(302);
        assertThat(location(start)).startsWith(SETTINGS.getProperty("google.authorization-uri"));

        String email = email("gina");
        var consent = browser.get(location(start) + "&login_hint=" + email);
        var done = browser.get(callbackPath(location(consent), "/auth/google/callback"));
        assertThat(done.statusCode()).isEqualTo(302);
        assertThat(location(done)).contains("/documents").contains("from=google").contains("signup=1");

        var me = call("GET", "/v1/me", browser.cookies.get("accessToken"), null);
        assertThat(json(me).path("email").asText()).isEqualTo(email);
        assertThat(json(me).path("name").asText()).isEqualTo(email.substring(0, email.indexOf('@')) + " Google");
    }
}
