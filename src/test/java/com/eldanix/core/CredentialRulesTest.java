package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules sign-up, confirmation, sign-in, refresh and reset rest on, and their refusals. */
class CredentialRulesTest extends CoreTestSupport {

    @Test
    void signUpRefusesTakenAddressAndInvalidFields() throws Exception {
        String email = email("Dup");
        assertThat(register(email, "Secret#Pass123", "Dup").statusCode()).isEqualTo(200);
        var again = register(email.toUpperCase(), "Secret#Pass123", "Dup");
        assertThat(again.statusCode()).isEqualTo(400);
        assertThat(json(again).path("code").asText()).isEqualTo("ERR01");
        var invalid = register("not-an-address", "x", "");
        assertThat(invalid.statusCode()).isEqualTo(400);
        assertThat(json(invalid).path("code").asText()).isEqualTo("ERR_VALIDATION");
    }

    @Test
    void wrongPasswordAndUnknownAddressGetTheSameRefusal() throws Exception {
        String email = email("Pat");
        register(email, "Secret#Pass123", "Pat");
        var wrong = call("POST", "/v1/login", null, Map.of("email", email, "password", "Wrong#Pass123"));
        var unknown = call("POST", "/v1/login", null, Map.of("email", email("nobody"), "password", "Secret#Pass123"));
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(unknown.statusCode()).isEqualTo(401);
        assertThat(json(wrong).path("code").asText()).isEqualTo("ERR04").isEqualTo(json(unknown).path("code").asText());
        assertThat(call("GET", "/v1/me", null, null).statusCode()).isEqualTo(401);
        assertThat(call("GET", "/v1/me", "not.a.jwt", null).statusCode()).isEqualTo(401);
    }

    @Test
    void confirmationLinkWorksOnceAndResendReplacesIt() throws Exception {
        String email = email("Con");
        register(email, "Secret#Pass123", "Con");
        String first = find(mailTo(email, "Confirm your email"), "/v1/confirm\\?uuid=([0-9a-f-]{36})");
        int before = lettersTo(email);
        assertThat(call("POST", "/v1/confirm/resend", null, Map.of("email", email)).statusCode()).isEqualTo(200);
        while (lettersTo(email) == before) Thread.sleep(300);
        String second = find(mailTo(email, "Confirm your email"), "/v1/confirm\\?uuid=([0-9a-f-]{36})");
        assertThat(second).isNotEqualTo(first);
        assertThat(call("GET", "/v1/confirm?uuid=" + first, null, null).statusCode()).isEqualTo(400);
        assertThat(call("GET", "/v1/confirm?uuid=" + second, null, null).statusCode()).isEqualTo(200);
        assertThat(call("GET", "/v1/confirm?uuid=" + second, null, null).statusCode()).isEqualTo(400);
        // Confirmed accounts get no further letters, and the answer does not tell.
        int after = lettersTo(email);
        assertThat(call("POST", "/v1/confirm/resend", null, Map.of("email", email)).statusCode()).isEqualTo(200);
        assertThat(call("POST", "/v1/confirm/resend", null, Map.of()).statusCode()).isEqualTo(400);
        Thread.sleep(4000);
        assertThat(lettersTo(email)).isEqualTo(after);
    }

    @Test
    void resetLinkWorksOnceAndUnknownAddressesGetTheSameAnswer() throws Exception {
        String email = email("Res");
        register(email, "Secret#Pass123", "Res");
        String ghost = email("ghost");
        var unknown = call("POST", "/v1/forgot-password?email=" + ghost, null, null);
        var known = call("POST", "/v1/forgot-password?email=" + email, null, null);
        assertThat(unknown.statusCode()).isEqualTo(200);
        assertThat(json(unknown).path("message").asText()).isEqualTo(json(known).path("message").asText());
        String reset = find(mailTo(email, "Reset your password"), "recover-password\\?uuid=(\\S+)");
        assertThat(lettersTo(ghost)).isZero();

        assertThat(call("GET", "/v1/reset-password?uuid=" + reset, null, null).statusCode()).isEqualTo(200);
        assertThat(call("GET", "/v1/reset-password?uuid=bogus", null, null).statusCode()).isEqualTo(400);
        assertThat(call("POST", "/v1/reset-password?uuid=" + reset, null, Map.of("password", "New#Pass4567")).statusCode())
                .isEqualTo(200);
        assertThat(call("POST", "/v1/reset-password?uuid=" + reset, null, Map.of("password", "Other#Pass4567")).statusCode())
                .isEqualTo(400);
        assertThat(call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123")).statusCode())
                .isEqualTo(401);
        assertThat(call("POST", "/v1/login", null, Map.of("email", email, "password", "New#Pass4567")).statusCode())
                .isEqualTo(200);
    }

    @Test
    void refreshTokenIsRefusedWhenUnknownOrAfterLogout() throws Exception {
        var reg = json(register(email("Ref"), "Secret#Pass123", "Ref"));
        assertThat(call("POST", "/v1/auth/refresh", null, Map.of("refreshToken", "garbage")).statusCode()).isEqualTo(401);
        assertThat(call("POST", "/v1/auth/refresh", null, Map.of()).statusCode()).isEqualTo(401);
        var rotated = json(call("POST", "/v1/auth/refresh", null, Map.of("refreshToken", reg.path("refreshToken").asText())));
        assertThat(rotated.path("refreshToken").asText()).isNotEqualTo(reg.path("refreshToken").asText());
        String access = rotated.path("accessToken").asText();
        assertThat(postWithCookie("/v1/auth/logout", access, "refreshToken=" + rotated.path("refreshToken").asText())
                .statusCode()).isEqualTo(200);
        assertThat(call("POST", "/v1/auth/refresh", null, Map.of("refreshToken", rotated.path("refreshToken").asText()))
                .statusCode()).isEqualTo(401);
    }

    @Test
    void passwordChangeNeedsTheCurrentOne() throws Exception {
        String email = email("Chg");
        String token = json(register(email, "Secret#Pass123", "Chg")).path("accessToken").asText();
        var bad = call("POST", "/v1/change-password", token, Map.of("currentPassword", "Wrong#1234", "newPassword", "Other#Pass999"));
        assertThat(bad.statusCode()).isEqualTo(400);
        assertThat(call("POST", "/v1/change-password", token,
                Map.of("currentPassword", "Secret#Pass123", "newPassword", "Other#Pass999")).statusCode()).isEqualTo(204);
        assertThat(call("POST", "/v1/login", null, Map.of("email", email, "password", "Other#Pass999")).statusCode())
                .isEqualTo(200);
        String other = signUp("Someone");
        String id = json(call("GET", "/v1/me", token, null)).path("id").asText();
        assertThat(call("DELETE", "/v1/users/" + id, other, null).statusCode()).isEqualTo(403);
    }
}
