package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Sign-in by letter (layers.magic-link.enabled=true): consent for new addresses, one-time links, the 2FA step. */
class MagicLinkTest extends CoreTestSupport {

    @Test
    void letterSignsInOnceAndCreatesTheAccount() throws Exception {
        String email = email("Bob");
        var noConsent = call("POST", "/v1/auth/magic/request", null, Map.of("email", email));
        assertThat(noConsent.statusCode()).isEqualTo(400);
        assertThat(json(noConsent).path("error").asText()).isEqualTo("ERR_CONSENT");
        var badEmail = call("POST", "/v1/auth/magic/request", null, Map.of("email", "nope", "consent", true));
        assertThat(json(badEmail).path("error").asText()).isEqualTo("ERR_EMAIL");

        assertThat(call("POST", "/v1/auth/magic/request", null, Map.of("email", email, "consent", true, "lang", "en"))
                .statusCode()).isEqualTo(202);
        String code = find(mailTo(email, "Sign in"), "/v1/auth/magic/open\\?c=([A-Za-z0-9_-]+)");

        Browser browser = new Browser();
        // The page from the letter only posts the code back; it does not use it up.
        assertThat(browser.get("/v1/auth/magic/open?c=" + code).statusCode()).isEqualTo(200);
        var opened = browser.postForm("/v1/auth/magic/open", Map.of("c", code));
        assertThat(opened.statusCode()).isEqualTo(303);
        var me = call("GET", "/v1/me", browser.cookies.get("accessToken"), null);
        assertThat(json(me).path("email").asText()).isEqualTo(email);
        assertThat(new Browser().postForm("/v1/auth/magic/open", Map.of("c", code)).statusCode()).isEqualTo(404);
        assertThat(new Browser().get("/v1/auth/magic/open?c=unknown").statusCode()).isEqualTo(404);
    }

    @Test
    void accountWithTotpMustGiveTheCodeAfterTheLink() throws Exception {
        String email = email("Tia");
        String token = json(register(email, "Secret#Pass123", "Tia")).path("accessToken").asText();
        String secret = find(json(call("POST", "/v1/me/totp", token, null)).path("otpauthUrl").asText(), "secret=([A-Z2-7]+)");
        call("POST", "/v1/me/totp/verify", token, Map.of("code", totp(secret)));

        call("POST", "/v1/auth/magic/request", null, Map.of("email", email));
        String code = find(mailTo(email, "Sign in"), "/v1/auth/magic/open\\?c=([A-Za-z0-9_-]+)");
        Browser browser = new Browser();
        var opened = browser.postForm("/v1/auth/magic/open", Map.of("c", code));
        assertThat(opened.statusCode()).isEqualTo(200);
        assertThat(browser.cookies).doesNotContainKey("accessToken");
        String h = find(opened.body(), "name=\"h\" value=\"([^\"]+)\"");
        assertThat(browser.postForm("/v1/auth/magic/2fa", Map.of("h", h, "code", "000000")).statusCode()).isEqualTo(401);
        var done = browser.postForm("/v1/auth/magic/2fa", Map.of("h", h, "code", totp(secret)));
        assertThat(done.statusCode()).isEqualTo(303);
        assertThat(json(call("GET", "/v1/me", browser.cookies.get("accessToken"), null)).path("email").asText()).isEqualTo(email);
    }
}
