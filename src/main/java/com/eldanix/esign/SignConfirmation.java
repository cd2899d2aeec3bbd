package com.eldanix.esign;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Second-factor verification for signing: TOTP with 6 digits, a 30 s step and
 * a ±1 step drift window.
 *
 * Anti-brute-force: after {@link #MAX_FAILURES} consecutive failures the
 * account is locked for {@link #LOCK}; a hit inside a step already used
 * once is rejected (replay protection). The state is in-memory, so a restart
 * resets counters.
 */
@Component
public class SignConfirmation {

    /**
     * Five consecutive wrong codes lock the account; the counter is reset when the lock is set, so
     * each lock period is followed by a fresh five attempts.
     */
    static final int MAX_FAILURES = 5;
    static final Duration LOCK = Duration.ofMinutes(10);

    private static final Duration STEP = Duration.ofSeconds(30);

    private final Clock clock;
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    @Autowired
    public SignConfirmation() {
        // Production uses the UTC system clock; the package-private constructor lets tests pass a
        // fixed clock.
        this(Clock.systemUTC());
    }

    SignConfirmation(Clock clock) {
        this.clock = clock;
    }

    public enum Outcome {
        /** Code is valid and accepted. */
        OK,
        /** Wrong code (counted toward the lock). */
        INVALID,
        /** Code already used in this step (replay) — rejected. */
        REUSED,
        /** Account locked after repeated failures. */
        LOCKED
    }

    /**
     * Checks the code against the user's TOTP secret. A success resets the
     * failure counter.
     */
    public Outcome check(UUID userId, String base32Secret, String code) {
        // One State per user, used as the lock, so concurrent checks for the same user update
        // failures and lastAcceptedStep one at a time.
        State st = states.computeIfAbsent(userId, k -> new State());
        synchronized (st) {
            Instant now = clock.instant();
            // The lock check comes first: while locked, even a correct code returns LOCKED and no
            // failure is counted.
            if (st.lockedUntil != null && now.isBefore(st.lockedUntil)) {
                return Outcome.LOCKED;
            }

            // A null code becomes empty and fails the six-digit check; whitespace is stripped, so
            // "123 456" matches "123456".
            String normalized = code == null ? "" : code.replaceAll("\\s", "");
            long step = matchingStep(base32Secret, normalized, now);
            if (step < 0) {
                st.failures++;
                if (st.failures >= MAX_FAILURES) {
                    st.lockedUntil = now.plus(LOCK);
                    st.failures = 0;
                    return Outcome.LOCKED;
                }
                return Outcome.INVALID;
            }
            // Replay protection: each TOTP step is accepted once. The ±drift
            // window never goes back past the last used step.
            if (step <= st.lastAcceptedStep) {
                // A replay is rejected without counting as a failure.
                return Outcome.REUSED;
            }
            st.lastAcceptedStep = step;
            st.failures = 0;
            st.lockedUntil = null;
            return Outcome.OK;
        }
    }

    /** Returns the matched step (±1 window) or -1. */
    static long matchingStep(String base32Secret, String code, Instant now) {
        // A blank secret or anything other than exactly six digits fails before any key is
        // decoded.
        if (base32Secret == null || base32Secret.isBlank()
                || code == null || !code.matches("\\d{6}")) {
            return -1;
        }
        try {
            TimeBasedOneTimePasswordGenerator gen =
                    new TimeBasedOneTimePasswordGenerator(STEP);
            SecretKeySpec key = new SecretKeySpec(
                    new Base32().decode(base32Secret), gen.getAlgorithm());
            // Tries the previous, current and next step in that order and returns the first match.
            for (int i = -1; i <= 1; i++) {
                Instant t = now.plus(STEP.multipliedBy(i));
                if (String.format("%06d", gen.generateOneTimePassword(key, t))
                        .equals(code)) {
                    // Step index is epoch seconds divided by 30, e.g. t = 95 s gives step 3.
                    return t.getEpochSecond() / STEP.getSeconds();
                }
            }
            return -1;
        } catch (Exception e) {
            // A bad secret or generator error counts as a wrong code, so it moves the user toward
            // the lock.
            return -1;
        }
    }

    private static final class State {
        int failures;
        Instant lockedUntil;
        /** Highest TOTP step already accepted (replay guard). */
        long lastAcceptedStep = -1;
    }
}
