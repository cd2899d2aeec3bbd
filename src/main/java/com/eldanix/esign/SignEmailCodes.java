package com.eldanix.esign;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Email-bound one-time codes for signature confirmation.
 *
 * <p>Codes are 6-digit, single-use, TTL 10 min, at most one outstanding code
 * per {@code userId+attachmentId}, a minimum resend interval, and a strict
 * verification-attempt limit after which the code is burned. Only a salted
 * SHA-256 hash (per-code salt) is kept in memory. State is in-memory, matching
 * {@link SignConfirmation}: a restart drops outstanding codes.</p>
 */
@Component
public class SignEmailCodes {

    /** Time-to-live of an issued code. */
    static final Duration TTL = Duration.ofMinutes(10);
    /** Minimum interval between two issues for the same subject. */
    static final Duration RESEND = Duration.ofSeconds(60);
    /** Wrong verification attempts before the code is burned. */
    static final int MAX_ATTEMPTS = 5;

    private final Clock clock;
    private final SecureRandom random = new SecureRandom();
    /**
     * One entry per userId:attachmentId key; a new issue replaces the previous entry.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    @Autowired
    public SignEmailCodes() {
        this(Clock.systemUTC());
    }

    // Injectable clock for deterministic tests.
    public SignEmailCodes(Clock clock) {
        this.clock = clock;
    }

    /** Result of {@link #issue}: the code (null when throttled) and the wait. */
    public record Issued(String code, long retryAfterSeconds) {
        public boolean issued() {
            return code != null;
        }
    }

    public enum Outcome {
        OK,
        INVALID,
        EXPIRED,
        BURNED,
        NONE
    }

    /**
     * Creates (and records) a fresh code for the subject, or refuses when a
     * resend is attempted inside the throttle window. The previous code, if
     * any, is replaced — so the latest email is always the valid one.
     */
    public Issued issue(UUID userId, UUID attachmentId) {
        String key = key(userId, attachmentId);
        Instant now = clock.instant();

        // When throttled, the wait time is computed inside compute() so it
        // matches the entry actually kept in the map.
        Entry[] made = new Entry[1];
        // Single-element arrays carry results out of the compute() lambda, which can only capture
        // effectively final locals.
        long[] wait = new long[]{0};
        // Drawn in the range 000000–999999, zero-padded to six digits; drawn even when the call is
        // throttled.
        String code = String.format("%06d", random.nextInt(1_000_000));
        entries.compute(key, (k, prev) -> {
            // A previous entry throttles for 60 s from its sentAt even if it is burned. Example:
            // sent at 0 s, retried at 45 s gives a wait of 15.
            if (prev != null && now.isBefore(prev.sentAt.plus(RESEND))) {
                // toSeconds truncates, so 0.4 s left would give 0; the minimum of 1 keeps the wait
                // positive.
                wait[0] = Math.max(1, Duration.between(
                        now, prev.sentAt.plus(RESEND)).toSeconds());
                return prev; // keep the existing, still-valid code untouched
            }
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            // The new entry starts with zero attempts and a fresh 16-byte salt.
            made[0] = new Entry(hash(salt, code), salt, now, now.plus(TTL));
            return made[0];
        });
        // made[0] stays null only on the throttled path.
        return made[0] == null ? new Issued(null, wait[0]) : new Issued(code, 0);
    }

    /** Is there a live (issued, unexpired, unburned) code for the subject? */
    public boolean pending(UUID userId, UUID attachmentId) {
        Entry e = entries.get(key(userId, attachmentId));
        // Expiry is exclusive: the code is dead at exactly expiresAt.
        return e != null && !e.burned && clock.instant().isBefore(e.expiresAt);
    }

    /**
     * Verifies a code. A correct code succeeds and is consumed (single-use); a
     * wrong one counts toward {@link #MAX_ATTEMPTS}, after which the entry is
     * burned.
     */
    public Outcome check(UUID userId, UUID attachmentId, String code) {
        return check(userId, attachmentId, code, true);
    }

    /**
     * Verifies a code, optionally leaving it in place for a later use.
     */
    public Outcome check(UUID userId, UUID attachmentId, String code,
            boolean consume) {
        String key = key(userId, attachmentId);
        Entry e = entries.get(key);
        if (e == null) {
            return Outcome.NONE;
        }
        synchronized (e) {
            if (entries.get(key) != e) {
                return Outcome.NONE;
            }
            if (e.burned) {
                return Outcome.BURNED;
            }
            if (!clock.instant().isBefore(e.expiresAt)) {
                // Two-argument remove deletes only this entry, so a code issued concurrently in
                // its place survives.
                entries.remove(key, e);
                return Outcome.EXPIRED;
            }
            String normalized = code == null ? "" : code.replaceAll("\\s", "");
            // Non-digit input still counts as a wrong attempt; MessageDigest.isEqual compares in
            // constant time.
            if (normalized.matches("\\d{6}")
                    && MessageDigest.isEqual(e.hash, hash(e.salt, normalized))) {
                // With consume false, a correct code leaves the entry and its attempt count
                // unchanged.
                if (consume) entries.remove(key, e);
                return Outcome.OK;
            }
            e.attempts++;
            if (e.attempts >= MAX_ATTEMPTS) {
                // A burned entry stays in the map and keeps answering BURNED until reissued or
                // consumed; pending() reports false for it.
                e.burned = true;
                return Outcome.BURNED;
            }
            return Outcome.INVALID;
        }
    }

    /** Drops the entry for the subject (single-use). */
    public void consume(UUID userId, UUID attachmentId) {
        // Removes whatever entry is present, whatever its state.
        entries.remove(key(userId, attachmentId));
    }

    /** Diagnostic: how many verification attempts remain before burning. */
    int attemptsLeft(UUID userId, UUID attachmentId) {
        Entry e = entries.get(key(userId, attachmentId));
        return e == null ? 0 : Math.max(0, MAX_ATTEMPTS - e.attempts);
    }

    static String key(UUID userId, UUID attachmentId) {
        // Both parts are fixed-length UUID strings, so the joined key cannot be ambiguous.
        return userId + ":" + attachmentId;
    }

    /** SHA-256(salt || code). */
    static byte[] hash(byte[] salt, String code) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            // Hashes the ASCII bytes of the code after the salt.
            return md.digest(code.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Masks an email for display: {@code j•••@example.com}. */
    public static String maskEmail(String email) {
        // Input without '@' gives "".
        if (email == null || !email.contains("@")) return "";
        int at = email.indexOf('@');
        String local = email.substring(0, at);
        String head = local.isEmpty() ? "" : local.substring(0, 1);
        return head + "•••" + email.substring(at);
    }

    /** Hex-encodes bytes. */
    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    private static final class Entry {
        final byte[] hash;
        final byte[] salt;
        final Instant sentAt;
        final Instant expiresAt;
        int attempts;
        boolean burned;

        Entry(byte[] hash, byte[] salt, Instant sentAt, Instant expiresAt) {
            this.hash = hash;
            this.salt = salt;
            this.sentAt = sentAt;
            this.expiresAt = expiresAt;
        }
    }
}
