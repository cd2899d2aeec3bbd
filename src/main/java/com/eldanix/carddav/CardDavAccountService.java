package com.eldanix.carddav;

import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Issues and verifies the app-specific passwords external CardDAV clients
 * authenticate with over HTTP Basic.
 *
 * Design notes:
 * - The plaintext secret is generated once, returned to the user once, and never
 *   stored — only its hash is persisted.
 * - The secret is grouped (four groups of five characters joined by '-') for
 *   readability and drawn from an unambiguous alphabet.
 * - The authenticating principal is always the account's owner, looked up by email.
 */
@Service
@RequiredArgsConstructor
public class CardDavAccountService {

    /** Lowercase, no 0/1/l/o — easy to read off a phone and re-enter precisely. */
    private static final String ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789";

    /**
     * Four groups of five from a 32-letter alphabet give 20 random characters, at 5 bits each 100
     * bits. With dashes the token is 23 characters long.
     */
    private static final int GROUPS = 4;
    private static final int GROUP_LENGTH = 5;

    /**
     * Minimum spacing between last-used writes, so a connected device does not
     * rewrite its row on every request. Coarse is fine — last-used is informational.
     */
    private static final long LAST_USED_THROTTLE_MS = 5 * 60 * 1000L;

    /**
     * Matched case-insensitively, and the trailing space is part of the prefix, so "basic xyz"
     * passes but "Basicxyz" does not.
     */
    private static final String BASIC_PREFIX = "Basic ";

    private final UserRepository userRepository;
    private final CardDavAccountRepository accountRepository;
    private final PasswordEncoder passwordEncoder;

    private final SecureRandom random = new SecureRandom();

    /** Issues a new device password. The returned token is the only time it exists in plaintext. */
    @Transactional
    public IssuedAccount issue(UUID userId, String deviceLabel) {
        // Only the encoder's hash is persisted. The plaintext leaves this method solely inside the
        // returned record.
        String token = generateToken();
        CardDavAccount account = CardDavAccount.builder()
            .userId(userId)
            .deviceLabel(trimToNull(deviceLabel))
            .tokenHash(passwordEncoder.encode(token))
            .createdAt(new Date())
            .build();
        return new IssuedAccount(accountRepository.save(account), token);
    }

    @Transactional(readOnly = true)
    public List<CardDavAccount> list(UUID userId) {
        return accountRepository.findByUserIdOrderByCreatedAtDesc(userId);
    }

    @Transactional
    public Optional<CardDavAccount> rename(UUID userId, UUID accountId, String deviceLabel) {
        // Ownership is checked before activity. Either failing gives empty, which the caller
        // cannot tell apart from a missing id.
        return accountRepository.findById(accountId)
            .filter(account -> account.getUserId().equals(userId))
            .filter(CardDavAccount::isActive)
            .map(account -> {
                account.setDeviceLabel(trimToNull(deviceLabel));
                return accountRepository.save(account);
            });
    }

    @Transactional
    public boolean revoke(UUID userId, UUID accountId) {
        return accountRepository.findById(accountId)
            .filter(account -> account.getUserId().equals(userId))
            .filter(CardDavAccount::isActive)
            .map(account -> {
                account.setRevokedAt(new Date());
                accountRepository.save(account);
                return true;
            })
            .orElse(false);
    }

    /**
     * Resolves a Basic credential to its owner, or empty if it does not match an
     * active device password of an enabled user. The username must be the account
     * owner's email.
     */
    @Transactional
    public Optional<AuthenticatedAccount> authenticate(String authorizationHeader) {
        Credentials credentials = parseBasicCredentials(authorizationHeader);
        if (credentials == null) {
            return Optional.empty();
        }

        // The email lookup ignores case. Deleted or access-disabled users are rejected before any
        // hash comparison runs.
        return userRepository.findByEmailIgnoreCase(credentials.username())
            .filter(user -> !user.isDeletedOrAccessDisabled())
            .flatMap(user -> matchAccount(user, credentials.password()));
    }

    /**
     * Each active device costs one encoder match, so a wrong password checks every active device
     * of the user.
     */
    private Optional<AuthenticatedAccount> matchAccount(User user, String secret) {
        // Only the user's own active device passwords are candidates; the first match wins.
        for (CardDavAccount account : accountRepository.findByUserIdAndRevokedAtIsNull(user.getId())) {
            if (passwordEncoder.matches(secret, account.getTokenHash())) {
                touch(account);
                return Optional.of(new AuthenticatedAccount(user, account));
            }
        }
        return Optional.empty();
    }

    private void touch(CardDavAccount account) {
        Date now = new Date();
        Date lastUsed = account.getLastUsedAt();
        // At most one write per 5 minutes (300,000 ms): last used 4 minutes ago is skipped, 5 or
        // more is written. A null lastUsed always writes. A clock that moved backwards gives a
        // negative gap and is skipped.
        if (lastUsed != null && now.getTime() - lastUsed.getTime() < LAST_USED_THROTTLE_MS) {
            return;
        }
        account.setLastUsedAt(now);
        accountRepository.save(account);
    }

    private String generateToken() {
        StringBuilder token = new StringBuilder((GROUP_LENGTH + 1) * GROUPS - 1);
        for (int group = 0; group < GROUPS; group++) {
            if (group > 0) {
                token.append('-');
            }
            for (int position = 0; position < GROUP_LENGTH; position++) {
                token.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
        }
        return token.toString();
    }

    private Credentials parseBasicCredentials(String authorizationHeader) {
        if (authorizationHeader == null
            || !authorizationHeader.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length())) {
            return null;
        }
        // Surrounding whitespace around the base64 value is tolerated.
        String encoded = authorizationHeader.substring(BASIC_PREFIX.length()).trim();
        if (encoded.isEmpty()) {
            return null;
        }
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        // Decoded bytes are read as UTF-8, so non-ASCII emails and passwords survive.
        String raw = new String(decoded, StandardCharsets.UTF_8);
        int separator = raw.indexOf(':');
        // Splits at the first colon, so the password may contain colons but the username cannot.
        // Index 0 means an empty username, and a colon in last place means an empty password; both
        // are rejected.
        if (separator <= 0 || separator == raw.length() - 1) {
            return null;
        }
        String username = raw.substring(0, separator).trim();
        String password = raw.substring(separator + 1);
        // The username is trimmed but the password is kept verbatim, since the hash comparison is
        // exact.
        if (username.isEmpty() || password.isBlank()) {
            return null;
        }
        return new Credentials(username, password);
    }

    /**
     * Blank labels are stored as null, so "   " and absent mean the same thing.
     */
    private String trimToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** The plaintext token is held here only long enough to hand it to the caller. */
    public record IssuedAccount(CardDavAccount account, String token) {}

    public record AuthenticatedAccount(User user, CardDavAccount account) {}

    private record Credentials(String username, String password) {}
}
