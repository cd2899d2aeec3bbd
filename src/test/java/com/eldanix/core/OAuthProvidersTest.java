package com.eldanix.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Yandex, VK and ESIA web sign-in, the refusals of the callbacks, and the desktop flows (Google and Apple)
 * that hand a PKCE-bound ticket to the app's loopback address.
 */
class OAuthProvidersTest extends CoreTestSupport {

    private static final String VERIFIER = "verifier-0123456789abcdefghijklmnopqrstuvwxyz-ABCDEFG";

    @Test
    void yandexVkAndEsiaSignInThroughTheirStandIns() throws Exception {
        for (String[] p : new String[][] {{"yandex", " Yandex"}, {"vk", " VK"}, {"esia", " Esia"}}) {
            Browser browser = new Browser();
            String email = email(p[0] + "-user");
            var start = browser.get("/auth/" + p[0] + "/redirect");
            assertThat(start.statusCode()).isEqualTo(302);
            var consent = browser.get(location(start) + "&login_hint=" + email);
            var done = browser.get(callbackPath(location(consent), "/auth/" + p[0] + "/callback"));
            assertThat(location(done)).contains("from=" + p[0]).doesNotContain("error=");
            var me = json(call("GET", "/v1/me", browser.cookies.get("accessToken"), null));
            assertThat(me.path("email").asText()).isEqualTo(email);
            assertThat(me.path("name").asText()).isEqualTo(email.substring(0, email.indexOf('@')) + p[1]);
        }
        // ESIA's redirect carries the PKCS#7 signature made with the configured certificate.
        String esia = location(new Browser().get("/auth/esia/redirect"));
        assertThat(Base64.getDecoder().decode(query(esia).get("client_secret")).length).isGreaterThan(500);
    }

    @Test
    void secondSignInFindsTheSameAccount() throws Exception {
        String email = email("again");
        String first = googleSignIn(email);
        String second = googleSignIn(email);
        assertThat(second).doesNotContain("signup=1");
        assertThat(first).contains("signup=1");
    }

    private String googleSignIn(String email) throws Exception {
        Browser browser = new Browser();
        var consent = browser.get(location(browser.get("/auth/google/redirect")) + "&login_hint=" + email);
        return location(browser.get(callbackPath(location(consent), "/auth/google/callback")));
    }

    @Test
    void callbacksRefuseForeignStateProviderErrorsAndBadCodes() throws Exception {
        Browser browser = new Browser();
        var consent = browser.get(location(browser.get("/auth/google/redirect")) + "&login_hint=" + email("mallory"));
        Map<String, String> q = query(location(consent));
        var forged = browser.get("/auth/google/callback?code=" + q.get("code") + "&state=forged");
        assertThat(location(forged)).endsWith("?error=google");
        assertThat(browser.cookies).doesNotContainKey("accessToken");
        // The state is used up by the refused attempt.
        var replay = browser.get(callbackPath(location(consent), "/auth/google/callback"));
        assertThat(location(replay)).endsWith("?error=google");

        assertThat(location(new Browser().get("/auth/yandex/callback?error=access_denied"))).endsWith("?error=yandex");
        assertThat(location(new Browser().get("/auth/vk/callback?code=not-a-code"))).endsWith("?error=vk");
        Browser esia = new Browser();
        String state = query(location(esia.get("/auth/esia/redirect"))).get("state");
        assertThat(location(esia.get("/auth/esia/callback?code=not-a-code&state=" + state))).endsWith("?error=esia");
        assertThat(esia.cookies).doesNotContainKey("accessToken");
    }

    @Test
    void desktopGoogleAndAppleHandTheAppATicketBoundToItsVerifier() throws Exception {
        String challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
        String loopback = "http://127.0.0.1:53682/auth/callback";
        String start = "/redirect?redirect_uri=" + loopback + "&client_state=cs1&code_challenge=" + challenge;
        assertThat(new Browser().get("/auth/google/desktop/redirect?redirect_uri=http://evil.example/auth/callback"
                + "&client_state=cs1&code_challenge=" + challenge).statusCode()).isEqualTo(400);

        // Google: redirect -> consent -> callback -> loopback with ticket.
        Browser g = new Browser();
        String gEmail = email("desk-google");
        var gConsent = g.get(location(g.get("/auth/google/desktop" + start)) + "&login_hint=" + gEmail);
        String gLoop = location(g.get(callbackPath(location(gConsent), "/auth/google/desktop/callback")));
        assertThat(gLoop).startsWith(loopback).contains("client_state=cs1");
        assertTicket("google", query(gLoop).get("ticket"), gEmail);

        // Apple: the consent page posts the code back (form_post).
        Browser a = new Browser();
        String aEmail = email("desk-apple");
        var aConsent = a.get(location(a.get("/auth/apple/desktop" + start)) + "&login_hint=" + aEmail);
        String aLoop = location(a.postForm("/auth/apple/desktop/callback", hiddenFields(aConsent.body())));
        assertTicket("apple", query(aLoop).get("ticket"), aEmail);
        var unknownState = a.postForm("/auth/apple/desktop/callback", Map.of("code", "code-x", "state", "unknown"));
        assertThat(unknownState.statusCode()).isEqualTo(400);
    }

    @Test
    void appleNativeSignInChecksTheNonce() throws Exception {
        String nonce = "raw-nonce-42";
        String hashed = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8)));
        String email = email("native");
        var page = new Browser().get(STUB + "/apple/auth/authorize?redirect_uri=x&client_id="
                + SETTINGS.getProperty("apple.desktop-bundle-id") + "&nonce=" + hashed + "&login_hint=" + email);
        String identityToken = hiddenFields(page.body()).get("id_token");
        String challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));

        var wrongNonce = call("POST", "/auth/apple/desktop/native", null,
                Map.of("identityToken", identityToken, "nonce", "other", "codeChallenge", challenge));
        assertThat(wrongNonce.statusCode()).isEqualTo(401);
        var forged = call("POST", "/auth/apple/desktop/native", null,
                Map.of("identityToken", identityToken.substring(0, identityToken.length() - 4) + "AAAA", "nonce", nonce,
                        "codeChallenge", challenge));
        assertThat(forged.statusCode()).isEqualTo(401);
        var ok = call("POST", "/auth/apple/desktop/native", null,
                Map.of("identityToken", identityToken, "nonce", nonce, "codeChallenge", challenge, "givenName", "Nat"));
        assertThat(ok.statusCode()).isEqualTo(200);
        assertTicket("apple", json(ok).path("ticket").asText(), email);
    }

    private void assertTicket(String provider, String ticket, String email) throws Exception {
        String path = "/auth/" + provider + "/desktop/exchange";
        var wrong = call("POST", path, null, Map.of("ticket", ticket, "codeVerifier", "wrong-verifier"));
        assertThat(wrong.statusCode()).isEqualTo(401);
        var ok = call("POST", path, null, Map.of("ticket", ticket, "codeVerifier", VERIFIER));
        assertThat(ok.statusCode()).isEqualTo(200);
        assertThat(json(call("GET", "/v1/me", json(ok).path("token").asText(), null)).path("email").asText()).isEqualTo(email);
        assertThat(call("POST", path, null, Map.of("ticket", ticket, "codeVerifier", VERIFIER)).statusCode()).isEqualTo(401);
    }

    private static Map<String, String> hiddenFields(String html) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher f = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (f.find()) m.put(f.group(1), f.group(2));
        return m;
    }
}
