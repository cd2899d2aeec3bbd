/*
 * Checks the app install prompt flow over HTTP: the state, prompt and answer endpoints, and how a
 * mobile handoff sign-in changes the state. The first test shows that a prompt is granted once,
 * that unknown answers are refused, and that never turns further prompts off. The second redeems a
 * handoff code as an android device and expects the account to count as installed, with prompts no
 * longer granted.
 */
package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** App install prompts: granted once, answers checked, "never" stops them; a phone sign-in counts as installed. */
class AppInstallTest extends CoreTestSupport {

    @Test
    void promptIsGrantedOnceAndNeverEndsIt() throws Exception {
        String token = signUp("Dave");
        var state = json(call("GET", "/v1/app-install/state", token, null));
        assertThat(state.path("promptAvailable").asBoolean()).isTrue();
        assertThat(json(call("POST", "/v1/app-install/prompt", token, Map.of("surface", "banner"))).path("granted").asBoolean()).isTrue();
        // A second prompt on the same surface, right after the first was granted, is refused.
        assertThat(json(call("POST", "/v1/app-install/prompt", token, Map.of("surface", "banner"))).path("granted").asBoolean()).isFalse();
        var bad = call("POST", "/v1/app-install/answer", token, Map.of("surface", "banner", "answer", "maybe"));
        // maybe is not an accepted answer, so the call fails with 400.
        assertThat(bad.statusCode()).isEqualTo(400);
        assertThat(call("POST", "/v1/app-install/answer", token, Map.of("surface", "banner", "answer", "never")).statusCode())
                .isEqualTo(204);
        state = json(call("GET", "/v1/app-install/state", token, null));
        assertThat(state.path("declined").asBoolean()).isTrue();
        assertThat(state.path("promptAvailable").asBoolean()).isFalse();
    }

    @Test
    void phoneSignInCountsAsInstalled() throws Exception {
        String token = signUp("Ivy");
        String code = json(call("POST", "/v1/auth/handoff", token, Map.of("target", "mobile"))).path("code").asText();
        // Redeemed without a token. This answer is not checked; the following state is.
        call("POST", "/v1/auth/handoff/redeem", null, Map.of("code", code, "platform", "android", "deviceName", "Pixel"));
        var state = json(call("GET", "/v1/app-install/state", token, null));
        assertThat(state.path("mobileInstalled").asBoolean()).isTrue();
        // Even with no surface given, the prompt is refused once the phone app counts as
        // installed.
        assertThat(json(call("POST", "/v1/app-install/prompt", token, Map.of())).path("granted").asBoolean()).isFalse();
    }
}
