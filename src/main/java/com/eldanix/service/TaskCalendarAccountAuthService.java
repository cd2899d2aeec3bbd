/*
 * Authenticates HTTP Basic requests for a user's task calendar feed. authenticate decodes the
 * header into a lowercased username and a password, looks the user up by email ignoring case, and
 * drops deleted or access-disabled accounts. It then requires that user's feed to be unrevoked
 * with a nonblank token. The password is accepted if it equals that token exactly or matches the
 * user's stored encoded password through the PasswordEncoder, and either way the result pairs the
 * user with the feed. Any failure, from a bad header to a wrong secret, yields an empty Optional
 * rather than an exception.
 */
package com.eldanix.service;

import com.eldanix.model.TaskCalendarFeed;
import com.eldanix.model.User;
import com.eldanix.repository.TaskCalendarFeedRepository;
import com.eldanix.repository.UserRepository;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TaskCalendarAccountAuthService {

    private final UserRepository userRepository;
    private final TaskCalendarFeedRepository feedRepository;
    private final PasswordEncoder passwordEncoder;

    public Optional<AuthenticatedFeed> authenticate(String authorizationHeader) {
        Credentials credentials = parseBasicCredentials(authorizationHeader);
        if (credentials == null) {
            return Optional.empty();
        }

        return userRepository.findByEmailIgnoreCase(credentials.username())
            .filter(user -> !user.isDeletedOrAccessDisabled())
            .flatMap(user -> authenticateAgainstFeed(user, credentials.password()));
    }

    /**
     * The feed must be active before either secret is checked, so a correct account password still
     * fails for a user whose feed is revoked or has no token.
     */
    private Optional<AuthenticatedFeed> authenticateAgainstFeed(User user, String secret) {
        Optional<TaskCalendarFeed> activeFeed = feedRepository.findByUserId(user.getId())
            .filter(candidate -> candidate.getRevokedAt() == null)
            .filter(candidate -> candidate.getToken() != null && !candidate.getToken().isBlank());

        if (activeFeed.isEmpty()) {
            return Optional.empty();
        }

        TaskCalendarFeed feed = activeFeed.get();
        // The token check comes first and is an exact, case-sensitive comparison; the stored
        // password is consulted only when it fails.
        if (secret.equals(feed.getToken())) {
            return Optional.of(new AuthenticatedFeed(user, feed));
        }

        if (matchesLocalPassword(user, secret)) {
            return Optional.of(new AuthenticatedFeed(user, feed));
        }

        return Optional.empty();
    }

    private Credentials parseBasicCredentials(String authorizationHeader) {
        if (authorizationHeader == null || authorizationHeader.isBlank()) {
            return null;
        }
        // The scheme match ignores case, so "basic " and "BASIC " both pass; the six characters
        // include the space.
        if (!authorizationHeader.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }

        String encoded = authorizationHeader.substring(6).trim();
        if (encoded.isBlank()) {
            return null;
        }

        byte[] decoded;
        try {
            // Uses the standard Base64 alphabet; invalid input throws IllegalArgumentException,
            // which is mapped to no credentials.
            decoded = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException ex) {
            return null;
        }

        String raw = new String(decoded, StandardCharsets.UTF_8);
        int separator = raw.indexOf(':');
        if (separator < 0) {
            return null;
        }

        String username = normalizeUsername(raw.substring(0, separator));
        String password = raw.substring(separator + 1);
        if (username == null || password == null || password.isBlank()) {
            return null;
        }

        return new Credentials(username, password);
    }

    private String normalizeUsername(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    private boolean matchesLocalPassword(User user, String rawSecret) {
        if (user == null || rawSecret == null || rawSecret.isBlank()) {
            return false;
        }
        String encodedPassword = user.getPassword();
        if (encodedPassword == null || encodedPassword.isBlank()) {
            return false;
        }
        try {
            return passwordEncoder.matches(rawSecret, encodedPassword);
        } catch (Exception ex) {
            // Malformed or unsupported stored hashes count as a mismatch.
            return false;
        }
    }

    public record AuthenticatedFeed(User user, TaskCalendarFeed feed) {
    }

    private record Credentials(String username, String password) {
    }
}
