package com.eldanix.service;

import com.eldanix.model.LoginAttempt;
import com.eldanix.repository.LoginAttemptRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Counts recent failures for an email and decides whether to stop trying.
 *
 * <p>Read from {@code login_attempt}, so the rows {@link LoginAttemptRecorder}
 * writes and the verdict share one table and cannot disagree. There is no
 * counter to keep in step and no cache to go stale; the cost is one range
 * query per check.
 *
 * <p>Fails open on every error. A dropped table, a dead connection, a bad
 * query: locking nobody out beats locking everybody out. This is a speed
 * bump, not a gate.
 */
@Service
public class LoginLockoutService {

    private static final Logger log = LoggerFactory.getLogger(LoginLockoutService.class);

    /**
     * Optional on the same principle as {@link LoginAttemptRecorder}'s
     * repository: without it a lockout has nothing to read.
     */
    @Autowired(required = false)
    private LoginAttemptRepository repository;

    private final boolean enabled;
    private final int maxFailures;
    private final long windowMs;

    public LoginLockoutService(
            @Value("${security.login.lockout.enabled:true}") boolean enabled,
            @Value("${security.login.lockout.max-failures:8}") int maxFailures,
            @Value("${security.login.lockout.window-minutes:15}") int windowMinutes) {
        this.enabled = enabled;
        // Non-positive settings clamp to 1. For example, 15 minutes becomes 900000 ms.
        this.maxFailures = Math.max(1, maxFailures);
        this.windowMs = Math.max(1, windowMinutes) * 60_000L;
    }

    /**
     * @return how many seconds until this email may try again, or empty if it
     *         may try now. Always empty when disabled, when there is no
     *         repository, or when anything throws.
     */
    public Optional<Long> lockedForSeconds(String email) {
        if (!enabled || repository == null || email == null || email.isBlank()) {
            return Optional.empty();
        }
        try {
            Date since = new Date(System.currentTimeMillis() - windowMs);
            // Each page holds 200 attempts across all emails in the window, newest first. Pages are
            // read until this email's streak ends or the window runs out.
            int failures = 0;
            Date oldestCounted = null;
            boolean streakEnded = false;
            for (int page = 0; !streakEnded; page++) {
                List<LoginAttempt> recent = repository.findByAttemptedAtAfterOrderByAttemptedAtDesc(
                        since, PageRequest.of(page, 200));
                for (LoginAttempt attempt : recent) {
                    // Emails match case-insensitively.
                    if (!email.equalsIgnoreCase(attempt.getEmail())) {
                        continue;
                    }
                    // Rows written between page reads shift earlier rows onto the next page; skip
                    // anything not older than what has already been counted.
                    if (page > 0 && oldestCounted != null && !attempt.getAttemptedAt().before(oldestCounted)) {
                        continue;
                    }
                    // Rows arrive newest first, so the streak is counted backwards from the latest
                    // attempt.
                    if (!"FAILED".equals(attempt.getOutcome())) {
                        // Any non-failure ends the streak. TWO_FACTOR_REQUIRED
                        // in particular: the password was proven, so this account
                        // is not being guessed against.
                        streakEnded = true;
                        break;
                    }
                    failures++;
                    // After the loop this holds the oldest failure in the streak.
                    oldestCounted = attempt.getAttemptedAt();
                }
                if (recent.size() < 200) {
                    break;
                }
            }
            if (failures < maxFailures || oldestCounted == null) {
                return Optional.empty();
            }
            // For example, with 8 failures, a 15-minute window and the oldest counted failure 10
            // minutes ago, unlockAt is 5 minutes away, so 300 seconds are returned.
            long unlockAt = oldestCounted.getTime() + windowMs;
            long waitMs = unlockAt - System.currentTimeMillis();
            // Seconds round down, so less than one second left reports 0 while still locked.
            return waitMs <= 0 ? Optional.empty() : Optional.of(waitMs / 1000L);
        } catch (Exception e) {
            log.warn("Lockout check skipped; login proceeds. errorType={}", e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    public int maxFailures() {
        return maxFailures;
    }
}
