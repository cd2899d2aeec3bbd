/*
 * Talks to Apple's token and revoke endpoints under the configured base URI, sending form-encoded
 * requests authenticated by a per-client-id secret. exchangeCode swaps an authorization code for
 * Apple's token response map, and revoke invalidates a token. Both get their secret from
 * secretFor, which builds an AppleClientSecret from the team id, key id and private key path and
 * caches it in a concurrent map. canSign lets callers check that those three settings are present
 * and that the key file is readable before attempting either call.
 */
package com.eldanix.auth.desktop;

import com.eldanix.config.ExternalConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Exchanges authorization codes and revokes Sign in with Apple tokens with Apple's
 * token endpoints (appleid.apple.com).
 */
@Component
@Profile("server")
public class AppleTokenClient {

    static final String TOKEN_PATH = "/auth/token";
    static final String REVOKE_PATH = "/auth/revoke";

    private final ExternalConfig externalConfig;
    private final RestTemplate restTemplate;
    /**
     * Keyed by client id; team id, key id and key path are read only when a client id is first
     * seen, so later config changes do not reach entries already cached.
     */
    private final Map<String, AppleClientSecret> secrets = new ConcurrentHashMap<>();

    public AppleTokenClient(ExternalConfig externalConfig, RestTemplate restTemplate) {
        this.externalConfig = externalConfig;
        this.restTemplate = restTemplate;
    }

    /**
     * Trims the key path before the readability check, the same way secretFor trims it when
     * building the path.
     */
    public boolean canSign() {
        String keyPath = externalConfig.getApplePrivateKeyPath();
        return notBlank(externalConfig.getAppleTeamId())
                && notBlank(externalConfig.getAppleKeyId())
                && notBlank(keyPath)
                && Files.isReadable(Path.of(keyPath.trim()));
    }

    public Map<String, Object> exchangeCode(String clientId, String code, String redirectUri) throws Exception {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("grant_type", "authorization_code");
        params.add("code", code);
        params.add("client_id", clientId);
        params.add("client_secret", secretFor(clientId).value());
        // A blank redirect URI is left out of the form entirely rather than sent empty.
        if (notBlank(redirectUri)) {
            params.add("redirect_uri", redirectUri);
        }
        ResponseEntity<Map> resp = restTemplate.postForEntity(externalConfig.getAppleBaseUri() + TOKEN_PATH, form(params), Map.class);
        Map<String, Object> body = resp.getBody();
        if (body == null) {
            throw new IllegalStateException("Apple token response is empty");
        }
        // A body carrying an error field becomes an exception, so a returned map never contains
        // one.
        if (body.get("error") != null) {
            throw new IllegalStateException("Apple token error: " + body.get("error"));
        }
        return body;
    }

    public void revoke(String clientId, String token, String tokenTypeHint) throws Exception {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("client_id", clientId);
        params.add("client_secret", secretFor(clientId).value());
        params.add("token", token);
        if (notBlank(tokenTypeHint)) {
            params.add("token_type_hint", tokenTypeHint);
        }
        ResponseEntity<String> resp = restTemplate.postForEntity(externalConfig.getAppleBaseUri() + REVOKE_PATH, form(params), String.class);
        // Any response that reaches this point without a 2xx status is raised with its numeric
        // code, which AppleAccountRevocationService catches and logs.
        if (!resp.getStatusCode().is2xxSuccessful()) {
            throw new IllegalStateException("Apple revoke failed: HTTP " + resp.getStatusCode().value());
        }
    }

    AppleClientSecret secretFor(String clientId) throws Exception {
        if (!notBlank(clientId)) {
            throw new IllegalStateException("Apple client_id is not configured");
        }
        // String.valueOf turns a missing key path into the text "null" instead of failing here;
        // assertUsable below runs on every call, whether the secret was cached or new.
        AppleClientSecret secret = secrets.computeIfAbsent(clientId, id ->
                new AppleClientSecret(
                        externalConfig.getAppleTeamId(),
                        externalConfig.getAppleKeyId(),
                        id,
                        Path.of(String.valueOf(externalConfig.getApplePrivateKeyPath()).trim())
                ));
        secret.assertUsable();
        return secret;
    }

    private static HttpEntity<MultiValueMap<String, String>> form(MultiValueMap<String, String> params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return new HttpEntity<>(params, headers);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
