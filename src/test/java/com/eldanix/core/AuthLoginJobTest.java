package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job auth-login: a user signs up, confirms the address from the letter, signs in, refreshes, signs out and resets the password. */
class AuthLoginJobTest extends CoreTestSupport {

    @Test
    void signUpConfirmSignInRefreshLogOutAndReset() throws Exception {
        String email = email("Alice");
        var reg = register(email, "Secret#Pass123", "Alice");
        assertThat(reg.statusCode()).isEqualTo(200);

        String letter = mailTo(email, "Confirm your email");
        String uuid = find(letter, "/v1/confirm\\?uuid=([0-9a-f-]{36})");
        var confirmed = call("GET", "/v1/confirm?uuid=" + uuid, null, null);
        assertThat(confirmed.statusCode()).isEqualTo(200);

        var login = call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123"));
        assertThat(login.statusCode()).isEqualTo(200);
        String access = json(login).path("accessToken").asText();
        var me = call("GET", "/v1/me", access, null);
        assertThat(json(me).path("email").asText()).isEqualTo(email);

        var refreshed = call("POST", "/v1/auth/refresh", null, Map.of("refreshToken", json(login).path("refreshToken").asText()));
        assertThat(refreshed.statusCode()).isEqualTo(200);
        String access2 = json(refreshed).path("accessToken").asText();
        assertThat(call("POST", "/v1/auth/logout", access2, null).statusCode()).isEqualTo(200);
        assertThat(call("GET", "/v1/me", access2, null).statusCode()).isEqualTo(401);

        assertThat(call("POST", "/v1/forgot-password?email=" + email, null, null).statusCode()).isEqualTo(200);
        String reset = find(mailTo(email, "Reset your password"), "recover-password\\?uuid=(\\S+)");
        assertThat(call("POST", "/v1/reset-password?uuid=" + reset, null, Map.of("password", "New#Pass4567")).statusCode())
                .isEqualTo(200);
        assertThat(call("POST", "/v1/login", null, Map.of("email", email, "password", "New#Pass4567")).statusCode())
                .isEqualTo(200);
    }
}
