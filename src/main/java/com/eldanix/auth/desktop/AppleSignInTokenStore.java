/*
 * Keeps at most one encrypted Apple refresh token per user in the apple_signin_token table,
 * together with the client id it was issued to. save encrypts the token with AssistantSecretCrypto
 * under the user-bound label from aad and then replaces any existing row. find passes the same
 * label when decrypting, and delete removes the row.
 */
package com.eldanix.auth.desktop;

import com.eldanix.ai.assistant.AssistantSecretCrypto;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Stores the encrypted Apple refresh token per user.
 */
@Component
@Profile("server")
public class AppleSignInTokenStore {

    public record StoredToken(String clientId, String refreshToken) {}

    private final JdbcTemplate jdbcTemplate;
    private final AssistantSecretCrypto crypto;

    public AppleSignInTokenStore(JdbcTemplate jdbcTemplate, AssistantSecretCrypto crypto) {
        this.jdbcTemplate = jdbcTemplate;
        this.crypto = crypto;
    }

    public void save(UUID userId, String clientId, String refreshToken) {
        // A missing id or a blank token makes save a silent no-op, leaving any earlier row in
        // place.
        if (userId == null || clientId == null || refreshToken == null || refreshToken.isBlank()) {
            return;
        }
        String encrypted = crypto.encrypt(aad(userId), refreshToken);
        long now = System.currentTimeMillis();
        // Deleting first keeps a single row per user, so findFirst in find sees the token from the
        // latest save.
        jdbcTemplate.update(
                "DELETE FROM apple_signin_token WHERE user_id = ?",
                userId.toString()
        );
        jdbcTemplate.update(
                "INSERT INTO apple_signin_token (user_id, client_id, refresh_token, updated_at_ms) VALUES (?, ?, ?, ?)",
                userId.toString(), clientId, encrypted, now
        );
    }

    public Optional<StoredToken> find(UUID userId) {
        if (userId == null) return Optional.empty();
        List<StoredToken> rows = jdbcTemplate.query(
                "SELECT client_id, refresh_token FROM apple_signin_token WHERE user_id = ?",
                (rs, i) -> new StoredToken(
                        rs.getString("client_id"),
                        crypto.decrypt(aad(userId), rs.getString("refresh_token"))
                ),
                userId.toString()
        );
        return rows.stream().findFirst();
    }

    public void delete(UUID userId) {
        if (userId == null) return;
        jdbcTemplate.update("DELETE FROM apple_signin_token WHERE user_id = ?", userId.toString());
    }

    /**
     * The label binds each ciphertext to its user id: "apple-signin:" followed by the UUID string.
     */
    private static String aad(UUID userId) {
        return "apple-signin:" + userId;
    }
}
