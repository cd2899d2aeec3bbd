package com.eldanix.service;

import com.eldanix.desktop.model.AuthData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.stereotype.Service;

/**
 * Tells whether the server access token the desktop app holds has run out, from the token's own
 * {@code exp} claim (the desktop cannot check the server's signature). A token within 30 seconds of
 * its end counts as expired, so it is renewed before a request fails.
 */
@Service
public class TokenCheckService {

    private static final long SKEW_MILLIS = 30_000L;
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Missing or unreadable tokens count as expired; a token without {@code exp} never expires. */
    public boolean isTokenExpired(AuthData authData) {
        if (authData == null || authData.getToken() == null || authData.getToken().isBlank()) return true;
        try {
            String[] parts = authData.getToken().trim().split("\\.");
            if (parts.length < 2) return true;
            JsonNode payload = JSON.readTree(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            JsonNode exp = payload == null ? null : payload.get("exp");
            if (exp == null || exp.isNull()) return false;
            return exp.asLong() * 1000L <= System.currentTimeMillis() + SKEW_MILLIS;
        } catch (Exception e) {
            return true;
        }
    }
}
