package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Hand-off between devices: a signed-in computer issues a one-time code, a phone redeems it once. */
class LoginHandoffTest extends CoreTestSupport {

    @Test
    void codeIsRedeemedOnceByThePhone() throws Exception {
        String email = email("Carol");
        String token = json(register(email, "Secret#Pass123", "Carol")).path("accessToken").asText();
        assertThat(call("POST", "/v1/auth/handoff", null, Map.of("target", "mobile")).statusCode()).isEqualTo(401);
        var bad = call("POST", "/v1/auth/handoff", token, Map.of("target", "/documents"));
        assertThat(bad.statusCode()).isEqualTo(400);
        assertThat(json(bad).path("message").asText()).isEqualTo("HANDOFF_BAD_TARGET");

        var issued = json(call("POST", "/v1/auth/handoff", token, Map.of("target", "mobile", "surface", "qr")));
        String code = issued.path("code").asText();
        assertThat(issued.path("appLink").asText()).contains(code);
        assertThat(json(call("POST", "/v1/auth/handoff/status", token, Map.of("code", code))).path("state").asText())
                .isEqualTo("waiting");
        var opened = json(call("POST", "/v1/auth/handoff/open", null, Map.of("code", code)));
        assertThat(opened.path("valid").asBoolean()).isTrue();
        assertThat(opened.path("firstName").asText()).isEqualTo("Carol");

        var redeem = Map.of("code", code, "platform", "ios", "deviceName", "iPhone");
        var signedIn = call("POST", "/v1/auth/handoff/redeem", null, redeem);
        assertThat(signedIn.statusCode()).isEqualTo(200);
        assertThat(json(call("GET", "/v1/me", json(signedIn).path("accessToken").asText(), null)).path("email").asText())
                .isEqualTo(email);
        assertThat(call("POST", "/v1/auth/handoff/redeem", null, redeem).statusCode()).isEqualTo(401);
        var status = json(call("POST", "/v1/auth/handoff/status", token, Map.of("code", code)));
        assertThat(status.path("state").asText()).isEqualTo("done");
        assertThat(status.path("deviceName").asText()).isEqualTo("iPhone");
        // Another user cannot watch the code.
        assertThat(json(call("POST", "/v1/auth/handoff/status", signUp("Eve"), Map.of("code", code))).path("state").asText())
                .isNotEqualTo("done");
    }

    @Test
    void signInLinkIsMailedToTheAccount() throws Exception {
        String email = email("Mia");
        String token = json(register(email, "Secret#Pass123", "Mia")).path("accessToken").asText();
        assertThat(call("POST", "/v1/auth/handoff/mail", token, Map.of("target", "mobile")).statusCode()).isEqualTo(202);
        String letter = mailTo(email, "Your sign-in link");
        assertThat(letter).containsPattern("/go/[A-Za-z0-9_-]{20,}");
    }
}
