/*
 * Issues and checks one-hour password-reset tokens. issue builds a token from 32 random bytes plus
 * the issue time in epoch seconds, and puts only its name-based UUID fingerprint on the user. find
 * parses the time back out, rejects tokens outside the window, then looks the user up by the same
 * fingerprint. consume clears the fingerprint so the token stops matching, and issuing again
 * replaces it, so any earlier token stops matching too.
 */
package com.eldanix.service;

import com.eldanix.model.User;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds and verifies the account-specific password-reset token.
 * The client receives a random token followed by an issue timestamp. The database stores only a deterministic UUID
 * fingerprint of the token, which is looked up directly.
 */
@Service
public class PasswordResetTokens {

    public static final Duration TTL = Duration.ofHours(1);

    private final UserService users;
    private final Clock clock;
    private final SecureRandom random = new SecureRandom();

    @Autowired
    public PasswordResetTokens(UserService users) {
        this(users, Clock.systemUTC());
    }

    /**
     * Takes the clock as a parameter, so issuing and the expiry check can run against a fixed
     * instant.
     */
    PasswordResetTokens(UserService users, Clock clock) {
        this.users = users;
        this.clock = clock;
    }

    public String issue(User user) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 bytes encode to 43 URL-safe characters. The epoch second after the dot is hashed with
        // them, so altering it changes the fingerprint.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
                + "." + clock.instant().getEpochSecond();
        // Only sets the field on the given object; saving the user is left to the caller.
        user.setResetUuid(fingerprint(token));
        return token;
    }

    public Optional<User> find(String token) {
        if (token == null || token.isBlank() || token.length() > 200) return Optional.empty();
        String trimmed = token.trim();
        int dot = trimmed.lastIndexOf('.');
        // Rejects a token with no dot, or with nothing before the dot.
        if (dot <= 0) return Optional.empty();
        final Instant issuedAt;
        try {
            issuedAt = Instant.ofEpochSecond(Long.parseLong(trimmed.substring(dot + 1)));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
        Instant now = clock.instant();
        // Allows issue times up to 60 seconds in the future and no older than one hour: a token
        // issued at second 1000 fails a check at 4700, because 4600 is before it.
        if (issuedAt.isAfter(now.plusSeconds(60)) || issuedAt.plus(TTL).isBefore(now)) return Optional.empty();
        return users.findUserByResetUuid(fingerprint(trimmed));
    }

    public void consume(User user) {
        user.setResetUuid(null);
    }

    static String fingerprint(String token) {
        return UUID.nameUUIDFromBytes(("password-reset:" + token).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
