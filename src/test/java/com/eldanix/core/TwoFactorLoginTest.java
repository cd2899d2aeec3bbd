/*
 * Drives the server's HTTP API end to end to check TOTP two-factor sign-in. The first test
 * registers an account, starts enrolment, takes the secret from the otpauth URL and feeds it to
 * totp(secret) for live codes. It then walks enrolment, two-step login and removal in that order,
 * because each step relies on the state the previous one left. The second test checks that a
 * contact invite given to the password step is carried by a cookie to the code step and accepted
 * there.
 */
package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Sign-in with TOTP: switching it on needs a valid code, sign-in then takes two steps, switching it off needs a code. */
class TwoFactorLoginTest extends CoreTestSupport {

    @Test
    void totpGuardsSignInAndItsOwnRemoval() throws Exception {
        String email = email("Tom");
        String token = json(register(email, "Secret#Pass123", "Tom")).path("accessToken").asText();

        var init = call("POST", "/v1/me/totp", token, null);
        assertThat(init.statusCode()).isEqualTo(200);
        // The regex captures the base32 characters (A–Z and 2–7) that follow secret= in the
        // otpauth URL.
        String secret = find(json(init).path("otpauthUrl").asText(), "secret=([A-Z2-7]+)");
        // A wrong code gets 401 and does not switch TOTP on, as the password-only login that
        // follows shows.
        assertThat(call("POST", "/v1/me/totp/verify", token, Map.of("code", "000000")).statusCode()).isEqualTo(401);
        // Not yet on: password alone still signs in.
        assertThat(json(call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123")))
                .has("accessToken")).isTrue();
        // Only a current code switches TOTP on, and a second enrolment request after that is
        // refused with 409 because TOTP is already active.
        assertThat(call("POST", "/v1/me/totp/verify", token, Map.of("code", totp(secret))).statusCode()).isEqualTo(200);
        assertThat(call("POST", "/v1/me/totp", token, null).statusCode()).isEqualTo(409);

        // With TOTP on, the password step answers with requires2FA and the userId but no
        // accessToken. The userId is what ties the code step to this one.
        var step1 = json(call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123")));
        assertThat(step1.path("requires2FA").asBoolean()).isTrue();
        assertThat(step1.has("accessToken")).isFalse();
        String userId = step1.path("userId").asText();
        // A five-digit code is refused with 401 and error code ERR43. The same userId stays usable
        // for the correct code that follows.
        var wrong = call("POST", "/v1/login/twofactor", null, Map.of("userId", userId, "code", "12345"));
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(json(wrong).path("code").asText()).isEqualTo("ERR43");
        var step2 = call("POST", "/v1/login/twofactor", null, Map.of("userId", userId, "code", totp(secret)));
        assertThat(step2.statusCode()).isEqualTo(200);
        String access = json(step2).path("accessToken").asText();
        assertThat(call("GET", "/v1/me", access, null).statusCode()).isEqualTo(200);

        // Removing TOTP with an empty body gets 403 ERR_TOTP_CODE_REQUIRED even with a valid
        // access token. Only with a current code does it succeed, and after that the password
        // alone yields a token again.
        var noCode = call("DELETE", "/v1/me/totp", access, Map.of());
        assertThat(noCode.statusCode()).isEqualTo(403);
        assertThat(json(noCode).path("code").asText()).isEqualTo("ERR_TOTP_CODE_REQUIRED");
        assertThat(call("DELETE", "/v1/me/totp", access, Map.of("code", totp(secret))).statusCode()).isEqualTo(200);
        assertThat(json(call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123")))
                .has("accessToken")).isTrue();
    }

    @Test
    void aContactInviteGivenAtSignInIsAcceptedAfterTheCode() throws Exception {
        String inviterEmail = email("Ida");
        String inviter = json(register(inviterEmail, "Secret#Pass123", "Ida")).path("accessToken").asText();
        // The inviter's address is confirmed through the uuid in the mailed link before the invite
        // is sent.
        String uuid = letterTo(inviterEmail, "/v1/confirm\\?uuid=([0-9a-f-]{36})");
        assertThat(call("GET", "/v1/confirm?uuid=" + uuid, null, null).statusCode()).isEqualTo(200);
        String email = email("Tia");
        assertThat(call("POST", "/v1/me/invitations/email", inviter, Map.of("email", email)).statusCode()).isEqualTo(200);
        // The invite token is read from the mail as two URL-safe parts joined by a dot.
        String invite = letterTo(email, "contact_invite=([A-Za-z0-9_\\-]+\\.[A-Za-z0-9_\\-]+)");
        String token = json(register(email, "Secret#Pass123", "Tia")).path("accessToken").asText();
        String secret = find(json(call("POST", "/v1/me/totp", token, null)).path("otpauthUrl").asText(), "secret=([A-Z2-7]+)");
        assertThat(call("POST", "/v1/me/totp/verify", token, Map.of("code", totp(secret))).statusCode()).isEqualTo(200);

        // The invite rides on the password step, but with TOTP on that step hands out no token, so
        // the invite has to survive until the code step.
        var step1 = call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123", "contactInvite", invite));
        String userId = json(step1).path("userId").asText();
        // The browser sends back the cookie the first step set for the second.
        String cookie = step1.headers().allValues("Set-Cookie").stream().map(c -> c.split(";", 2)[0])
                .filter(c -> c.startsWith("contactInvite2fa=")).findFirst().orElse("none=0");
        // Sent by hand rather than through call so a Cookie header can be set. If no
        // contactInvite2fa cookie came back, none=0 is sent instead and the invite does not reach
        // this step.
        var step2 = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/login/twofactor")))
                .header("Content-Type", "application/json").header("Cookie", cookie)
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of("userId", userId, "code", totp(secret)))))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertThat(step2.statusCode()).isEqualTo(200);
        String access = json(step2).path("accessToken").asText();
        // Accepting the same invite again answers ALREADY, which shows the code step already
        // accepted it.
        assertThat(json(call("POST", "/v1/me/contacts/invite/accept", access, Map.of("token", invite))).path("result").asText())
                .isEqualTo("ALREADY");
    }
}
