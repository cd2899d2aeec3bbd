package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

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
        String secret = find(json(init).path("otpauthUrl").asText(), "secret=([A-Z2-7]+)");
        assertThat(call("POST", "/v1/me/totp/verify", token, Map.of("code", "000000")).statusCode()).isEqualTo(401);
        // Not yet on: password alone still signs in.
        assertThat(json(call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123")))
                .has("accessToken")).isTrue();
        assertThat(call("POST", "/v1/me/totp/verify", token, Map.of("code", totp(secret))).statusCode()).isEqualTo(200);
        assertThat(call("POST", "/v1/me/totp", token, null).statusCode()).isEqualTo(409);

        var step1 = json(call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123")));
        assertThat(step1.path("requires2FA").asBoolean()).isTrue();
        assertThat(step1.has("accessToken")).isFalse();
        String userId = step1.path("userId").asText();
        var wrong = call("POST", "/v1/login/twofactor", null, Map.of("userId", userId, "code", "12345"));
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(json(wrong).path("code").asText()).isEqualTo("ERR43");
        var step2 = call("POST", "/v1/login/twofactor", null, Map.of("userId", userId, "code", totp(secret)));
        assertThat(step2.statusCode()).isEqualTo(200);
        String access = json(step2).path("accessToken").asText();
        assertThat(call("GET", "/v1/me", access, null).statusCode()).isEqualTo(200);

        var noCode = call("DELETE", "/v1/me/totp", access, Map.of());
        assertThat(noCode.statusCode()).isEqualTo(403);
        assertThat(json(noCode).path("code").asText()).isEqualTo("ERR_TOTP_CODE_REQUIRED");
        assertThat(call("DELETE", "/v1/me/totp", access, Map.of("code", totp(secret))).statusCode()).isEqualTo(200);
        assertThat(json(call("POST", "/v1/login", null, Map.of("email", email, "password", "Secret#Pass123")))
                .has("accessToken")).isTrue();
    }
}
